/*
 * Builds a chessboard of frozen falling-block props in front of the caster and stacks piece props
 * on its first rows. It then runs a chain of scheduled callbacks: cast schedules the first
 * moveRound, and each moveRound picks moves through bestMove, starts a per-tick slidePiece chain
 * for every piece, and schedules the next round. After the last round, or once the caster check
 * fails, collapse is scheduled. The pieces and boardProps lists are created once in cast and
 * shared by every later callback, which update piece rows and columns and finally discard all
 * props. Damage lands at the end of each slide and in the collapse pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Summon. Draws a chessboard of falling-block tiles and slides chess pieces across it, capturing anything
 * caught on a piece's line. The whole board collapses simultaneously after a hold. NOTE: piece moves are displayed as a smooth,
 * scripted slide between tile centers (not literal chess jumps). */
public class ChessGambitSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper clamps for user parameters: board side length, back-rank pieces, move rounds, slide
     * distance for sliding pieces, and ticks per slide animation.
     */
    private static final int MAX_BOARD = 7;
    private static final int MAX_PIECES = 8;
    private static final int MAX_ROUNDS = 10;
    private static final int MAX_SLIDE = 3;
    private static final int MAX_SLIDE_TICKS = 12;

    private enum PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }
    /**
     * Cast takes a centered window of this rank, so fewer pieces drop the outer entries first: six
     * pieces start at index 1 and leave out both rooks.
     */
    private static final PieceType[] BACK_RANK = {
            PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP, PieceType.QUEEN,
            PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK };

    @Override public String id() { return "chess_gambit"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Chess Gambit"; }

    /** Per-piece state carried through the slide loop. */
    private static final class Piece {
        final PieceType type;
        /**
         * Stacked prop entities forming the piece, bottom block first; list index h is the height
         * offset used when moving it.
         */
        final List<FallingBlockEntity> props;
        /**
         * Board coordinates, overwritten as soon as a move is chosen and before its slide
         * finishes, so the next round plans from the destination.
         */
        int row;
        int col;
        boolean alive = true;
        Piece(PieceType type, List<FallingBlockEntity> props, int row, int col) {
            this.type = type; this.props = props; this.row = row; this.col = col;
        }
    }

    @Override
    public List<ParamDef> params() {
        // Parameters offered to the spell maker; the shared spell-only parameters are appended
        // after these.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("lightBlockVisual", "minecraft:quartz_block", "Light Tile Visual"),
                ParamDef.itemParam("darkBlockVisual", "minecraft:black_concrete", "Dark Tile Visual"),
                ParamDef.itemParam("pieceBlockVisual", "minecraft:iron_block", "Piece Block Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Move Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 20f, "Aim Range"),
                ParamDef.intParam("boardSize", 5, "Board Size (tiles per side, capped at 7)"),
                ParamDef.floatParam("tileSize", 1.4f, "Tile Size"),
                ParamDef.intParam("pieceCount", 6, "Back-Rank Piece Count (capped at 8)"),
                ParamDef.boolParam("includePawns", true, "Include a Pawn Rank"),
                ParamDef.intParam("sliderRange", 3, "Max Tiles a Rook/Bishop/Queen Slides Per Move (capped at 3)"),
                ParamDef.floatParam("moveRandomness", 0.3f,
                        "Chance a Piece Ignores Strategy and Picks a Random Legal Move (0-1)"),
                ParamDef.floatParam("huntRadius", 20f, "Radius Pieces Hunt For a Target"),
                ParamDef.intParam("moveRounds", 6, "Move Rounds (capped at 10)"),
                ParamDef.intParam("moveIntervalTicks", 25, "Ticks Between Rounds"),
                ParamDef.intParam("slideTicks", 8, "Ticks a Single Move Takes to Slide (capped at 12)"),
                ParamDef.floatParam("collisionThickness", 1.0f, "Move Line Collision Thickness"),
                ParamDef.floatParam("moveDamage", 5f, "Damage Along a Piece's Move Line"),
                ParamDef.floatParam("captureRange", 2.2f, "Range That Counts as a Capture"),
                ParamDef.floatParam("captureDamage", 10f, "Bonus Capture Burst Damage"),
                ParamDef.intParam("holdTicks", 30, "Hold Before the Board Collapses"),
                ParamDef.floatParam("collapseDamage", 6f, "Final Collapse Pulse Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // If the bound-spell override handles the cast, no board is built.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // Anchor the board in front of the caster, on the ground.
        Vec3 aim = SpellMakerUtil.getTargetedPoint(level, caster, v.getFloat("aimRange", 20f));
        // Traces a block-collider ray from 2 above the aimed point to 8 below it so the board sits
        // on the ground; on a miss the aimed point itself is the origin.
        HitResult down = level.m_45547_(new ClipContext(aim.m_82520_(0, 2, 0), aim.m_82520_(0, -8, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 origin = down.m_6662_() != HitResult.Type.MISS ? down.m_82450_() : aim;

        Vec3 look = caster.m_20154_();
        // The look direction is flattened to the horizontal plane; when almost nothing is left
        // (looking nearly straight up or down) the forward axis falls back to +Z. The side axis is
        // the forward axis turned a quarter turn in that plane, (x, z) becoming (-z, x).
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 along = flat.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 right = new Vec3(-along.f_82481_, 0, along.f_82479_);

        // Board side is clamped to 2..7 tiles.
        int n = Math.min(MAX_BOARD, Math.max(2, v.getInt("boardSize", 5)));
        double tileSize = v.getFloat("tileSize", 1.4f);

        // --- Board tiles ---
        BlockState lightState = resolveState(v, "lightBlockVisual", "minecraft:quartz_block", Blocks.f_50333_);
        BlockState darkState = resolveState(v, "darkBlockVisual", "minecraft:black_concrete", Blocks.f_50505_);
        BlockState pieceState = resolveState(v, "pieceBlockVisual", "minecraft:iron_block", Blocks.f_50075_);

        // One prop per tile in row-major order; the list is kept only so collapse can discard
        // them.
        List<FallingBlockEntity> boardProps = new ArrayList<>();
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                Vec3 tile = worldPos(origin, along, right, r, c, n, tileSize);
                // Tiles alternate by the parity of row plus column, so tile (0,0) is light.
                BlockState st = ((r + c) % 2 == 0) ? lightState : darkState;
                boardProps.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(tile.f_82479_, tile.f_82480_, tile.f_82481_), st));
            }
        }

        // --- Pieces, centered on the board ---
        int pieceCount = Math.min(Math.min(MAX_PIECES, n), Math.max(1, v.getInt("pieceCount", 6)));
        int startCol = Math.max(0, (n - pieceCount) / 2);
        int rosterStart = Math.max(0, (BACK_RANK.length - pieceCount) / 2);
        List<Piece> pieces = new ArrayList<>();
        // Each back-rank piece starts on row 0 and, with pawns on, gets a pawn in the same column
        // on row 1; the list interleaves them in that order, which is also the order in which they
        // move each round.
        for (int i = 0; i < pieceCount; i++) {
            PieceType type = BACK_RANK[Math.min(BACK_RANK.length - 1, rosterStart + i)];
            int col = startCol + i;
            Vec3 tile = worldPos(origin, along, right, 0, col, n, tileSize);
            List<FallingBlockEntity> props = spawnPieceProps(level, tile, pieceHeight(type), pieceState);
            pieces.add(new Piece(type, props, 0, col));
            if (v.getBoolean("includePawns", true) && n >= 2) {
                Vec3 pawnTile = worldPos(origin, along, right, 1, col, n, tileSize);
                List<FallingBlockEntity> pawnProps = spawnPieceProps(level, pawnTile, pieceHeight(PieceType.PAWN),
                        pieceState);
                pieces.add(new Piece(PieceType.PAWN, pawnProps, 1, col));
            }
        }

        // Rounds clamp to 1..10 and the interval to at least 2 ticks; the first round starts one
        // interval after the cast.
        int rounds = Math.min(MAX_ROUNDS, Math.max(1, v.getInt("moveRounds", 6)));
        int interval = Math.max(2, v.getInt("moveIntervalTicks", 25));
        DelayedTaskScheduler.schedule(() -> moveRound(level, caster, v, pieces, boardProps, origin, along, right, n,
                tileSize, 0, rounds), interval);
    }

    /** One move round: hunt a target, and for every still-alive piece pick the legal destination closest to it
     * (randomized by moveRandomness), then slide smoothly to it. */
    private void moveRound(ServerLevel level, LivingEntity caster, ParamValues v, List<Piece> pieces,
                           List<FallingBlockEntity> boardProps, Vec3 origin, Vec3 along, Vec3 right, int n,
                           double tileSize, int round, int maxRounds) {
        // The move phase ends after the last round or when the caster check fails, then waits
        // holdTicks (at least 1) before collapse.
        if (!caster.m_6084_() || round >= maxRounds) {
            int hold = Math.max(1, v.getInt("holdTicks", 30));
            DelayedTaskScheduler.schedule(() -> collapse(level, caster, v, pieces, boardProps, origin, n, tileSize),
                    hold);
            return;
        }

        float huntRadius = v.getFloat("huntRadius", 20f);
        LivingEntity nearestEnemy = SpellMakerUtil.findNearestLiving(level, origin, huntRadius, caster);
        // With no enemy in huntRadius, pieces aim at the far edge: origin pushed forward by n-1
        // tiles, which is 5.6 blocks for n=5 and tileSize 1.4.
        Vec3 targetWorld = nearestEnemy != null ? nearestEnemy.m_20182_() : origin.m_82549_(along.m_82490_(((n - 1) * tileSize)));
        int maxSlide = Math.min(MAX_SLIDE, Math.max(1, v.getInt("sliderRange", 3)));
        float randomness = Math.max(0, Math.min(1, v.getFloat("moveRandomness", 0.3f)));

        // Pieces move one after another within the same tick with no occupancy check, so two
        // pieces can end on one tile; a piece with no legal move stays where it is.
        for (Piece piece : pieces) {
            if (!piece.alive) continue;
            int[] dest = bestMove(piece.type, piece.row, piece.col, n, maxSlide, origin, along, right, tileSize,
                    targetWorld, level.f_46441_, randomness);
            if (dest == null) continue;
            Vec3 fromWorld = worldPos(origin, along, right, piece.row, piece.col, n, tileSize);
            Vec3 toWorld = worldPos(origin, along, right, dest[0], dest[1], n, tileSize);
            piece.row = dest[0];
            piece.col = dest[1];
            // Each slide chain runs on its own one-tick schedule, independent of the round timer
            // set below.
            int slideTicks = Math.min(MAX_SLIDE_TICKS, Math.max(1, v.getInt("slideTicks", 8)));
            slidePiece(level, caster, v, piece, fromWorld, toWorld, 0, slideTicks);
        }

        int interval = Math.max(2, v.getInt("moveIntervalTicks", 25));
        DelayedTaskScheduler.schedule(() -> moveRound(level, caster, v, pieces, boardProps, origin, along, right, n,
                tileSize, round + 1, maxRounds), interval);
    }

    /** Smoothly interpolates a piece's prop stack from one tile to another, then applies the move-line collision at
     * the end. Knights briefly lift/arc. */
    private void slidePiece(ServerLevel level, LivingEntity caster, ParamValues v, Piece piece, Vec3 fromWorld,
                             Vec3 toWorld, int tick, int totalTicks) {
        // The chain stops silently, dealing no damage, if the caster check fails or the piece has
        // no props.
        if (!caster.m_6084_() || piece.props.isEmpty()) return;
        // Tick runs from 0 to totalTicks, so a slide takes totalTicks+1 steps one tick apart, and
        // t reaches exactly 1 on the last step.
        double t = Math.min(1.0, (double) tick / totalTicks);
        Vec3 interp = fromWorld.m_165921_(toWorld, t);
        // sin(t*pi)*0.6 is 0 at both ends and peaks at 0.6 blocks halfway through the move.
        if (piece.type == PieceType.KNIGHT) {
            // A small upward arc so the Knight visibly hops.
            interp = interp.m_82520_(0, Math.sin(t * Math.PI) * 0.6, 0);
        }
        for (int h = 0; h < piece.props.size(); h++) {
            FallingBlockEntity prop = piece.props.get(h);
            if (prop.m_6084_()) {
                // Each prop keeps its height offset h above the interpolated base point; props
                // that fail the entity check are skipped but keep their slot in the stack.
                prop.m_6034_(interp.f_82479_, interp.f_82480_ + h, interp.f_82481_);
            }
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:end_rod"));
        // Particles appear only on even ticks, 3 per burst.
        if (particle != null && tick % 2 == 0) {
            level.m_8767_(particle, interp.f_82479_, interp.f_82480_ + 0.5, interp.f_82481_, 3, 0.15, 0.2, 0.15, 0.01);
        }

        // Damage is applied once, on the final step, along the whole line from the start tile to
        // the destination rather than progressively.
        if (tick >= totalTicks) {
            String school = v.getString("school", "irons_spellbooks:evocation");
            float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 1.0f));
            float moveDamage = v.getFloat("moveDamage", 5f);
            // The set limits each entity to one line hit even if the gather returns it twice.
            Set<LivingEntity> hit = new HashSet<>();
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, fromWorld, toWorld, caster, thickness)) {
                if (hit.add(target)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, moveDamage, school, v);
                }
            }
            float captureRange = v.getFloat("captureRange", 2.2f);
            // The capture burst fires only when something is within captureRange of the
            // destination, and then hits everything in that radius, so a target on the line near
            // the end takes both moveDamage and captureDamage.
            LivingEntity nearest = SpellMakerUtil.findNearestLiving(level, toWorld, captureRange, caster);
            if (nearest != null) {
                float captureDamage = v.getFloat("captureDamage", 10f);
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, toWorld, captureRange, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, captureDamage, school, v);
                }
            }
            return;
        }
        DelayedTaskScheduler.schedule(() -> slidePiece(level, caster, v, piece, fromWorld, toWorld, tick + 1,
                totalTicks), 1);
    }

    /** Collapses the board and piece props together with a final pulse. */
    private void collapse(ServerLevel level, LivingEntity caster, ParamValues v, List<Piece> pieces,
                           List<FallingBlockEntity> boardProps, Vec3 origin, int n, double tileSize) {
        // Board and piece props are discarded before the caster check, so the board disappears
        // even when the caster has failed it.
        boardProps.forEach(Entity::m_146870_);
        for (Piece piece : pieces) piece.props.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;

        String school = v.getString("school", "irons_spellbooks:evocation");
        float collapseDamage = v.getFloat("collapseDamage", 6f);
        // The pulse radius scales with board width (n=5 and tileSize 1.4 give 4.2). It is centered
        // on origin, the middle of row 0, not the middle of the board.
        double radius = n * tileSize * 0.6;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:end_rod"));
        if (particle != null) {
            // 60 particles, spread horizontally by half the radius.
            level.m_8767_(particle, origin.f_82479_, origin.f_82480_ + 1.0, origin.f_82481_, 60,
                    radius * 0.5, 0.6, radius * 0.5, 0.05);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, origin, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, collapseDamage, school, v);
        }
    }

    /** Picks a legal destination for a piece. With probability (1 - randomness), scores candidates by closeness to
     * the hunted target and picks the best; otherwise picks a uniformly random legal move. Returns null if no move
     * exists. */
    private static int[] bestMove(PieceType type, int row, int col, int n, int maxSlide, Vec3 origin, Vec3 along,
                                   Vec3 right, double tileSize, Vec3 targetWorld, RandomSource random,
                                   float randomness) {
        // Directions are (row, col) deltas, and positive rows lead away from the caster, so pawns
        // only advance or step diagonally forward; the default branch covers the knight.
        int[][] dirs;
        boolean slides;
        switch (type) {
            case ROOK -> { dirs = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}; slides = true; }
            case BISHOP -> { dirs = new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}; slides = true; }
            case QUEEN -> { dirs = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}; slides = true; }
            case KING -> { dirs = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}; slides = false; }
            case PAWN -> { dirs = new int[][]{{1, 0}, {1, 1}, {1, -1}}; slides = false; }
            default -> { dirs = new int[][]{{1, 2}, {1, -2}, {-1, 2}, {-1, -2}, {2, 1}, {2, -1}, {-2, 1}, {-2, -1}}; slides = false; }
        }

        List<int[]> candidates = new ArrayList<>();
        for (int[] d : dirs) {
            // Sliding pieces try 1..maxSlide steps per direction and stop at the board edge, and
            // other pieces never block them. Example: a rook at (0,2) on a 5-board with maxSlide 3
            // gets (1,2), (2,2), (3,2), (0,3), (0,4), (0,1), (0,0).
            int maxStep = slides ? maxSlide : 1;
            for (int step = 1; step <= maxStep; step++) {
                int nr = row + d[0] * step;
                int nc = col + d[1] * step;
                if (nr < 0 || nr >= n || nc < 0 || nc >= n) break;
                candidates.add(new int[]{nr, nc});
            }
        }
        // Returns null when every step leaves the board, for example a pawn on the last row.
        if (candidates.isEmpty()) return null;

        // With probability randomness the piece takes a uniformly random legal move and skips
        // scoring.
        if (random.m_188501_() < randomness) {
            return candidates.get(random.m_188503_(candidates.size()));
        }
        // Otherwise each candidate tile center is scored by its distance measure to the target
        // plus jitter within half of jitterScale either way; tileSize 1.4 and randomness 0.3 give
        // jitterScale 3.528. At randomness 0 there is no jitter, and on ties the earliest
        // candidate wins because only a strictly smaller score replaces it.
        double jitterScale = tileSize * tileSize * 6.0 * randomness;
        int[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (int[] c : candidates) {
            Vec3 pos = worldPos(origin, along, right, c[0], c[1], n, tileSize);
            double d = pos.m_82557_(targetWorld) + (random.m_188500_() - 0.5) * jitterScale;
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Props stacked per piece: pawn 1, rook, bishop and knight 2, queen and king 3.
     */
    private static int pieceHeight(PieceType type) {
        return switch (type) {
            case PAWN -> 1;
            case ROOK, BISHOP, KNIGHT -> 2;
            case QUEEN, KING -> 3;
        };
    }

    /**
     * Stacks the props straight up from the tile position, one block per level.
     */
    private static List<FallingBlockEntity> spawnPieceProps(ServerLevel level, Vec3 base, int height,
                                                             BlockState state) {
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int h = 0; h < height; h++) {
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_), state));
        }
        return props;
    }

    /**
     * Row r sits r tiles forward of origin, and columns are centered on it at (col - (n-1)/2)
     * tiles sideways; for n=5 and tileSize 1.4, col 0 lies 2.8 blocks to one side and col 4 lies
     * 2.8 blocks to the other.
     */
    private static Vec3 worldPos(Vec3 origin, Vec3 along, Vec3 right, int row, int col, int n, double tileSize) {
        return origin.m_82549_(along.m_82490_(row * tileSize))
                .m_82549_(right.m_82490_((col - (n - 1) / 2.0) * tileSize));
    }

    /**
     * Resolves the configured item to its block; when the result equals f_50016_, the given
     * fallback block is used instead.
     */
    private static BlockState resolveState(ParamValues v, String key, String def, Block fallback) {
        Item item = SpellMakerUtil.resolveItem(v.getResourceLocation(key, def));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) block = fallback;
        return block.m_49966_();
    }
}

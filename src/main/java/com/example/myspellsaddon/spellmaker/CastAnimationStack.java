package com.example.myspellsaddon.spellmaker;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast animations a spell plays, kept in its values: an ordered list of instance keys under
 * {@code animationStack}, and for each instance its animation id, start delay and stop tick under
 * {@code <instanceKey>__animation}, {@code __delay} and {@code __stopAt}.
 */
public final class CastAnimationStack {

    public static final String STACK_KEY = "animationStack";
    private static final String NEXT_SEQ_KEY = "nextAnimationSeq";

    /** One animation: it starts {@code delayTicks} after the cast and is cut at {@code stopAtTick} (0 = plays out). */
    public record Entry(String instanceKey, String animationId, int delayTicks, int stopAtTick) {}

    private CastAnimationStack() {}

    public static List<String> instanceKeys(ParamValues values) {
        List<String> keys = new ArrayList<>();
        // Splitting an empty string yields one blank piece, so blank pieces are skipped and an
        // empty stack gives an empty list.
        for (String k : values.getString(STACK_KEY, "").split(",")) {
            if (!k.isBlank()) keys.add(k);
        }
        return keys;
    }

    public static List<Entry> entries(ParamValues values) {
        List<Entry> out = new ArrayList<>();
        for (String k : instanceKeys(values)) {
            // A missing animation id reads as "stop". A missing delay or stop tick reads as 0.
            out.add(new Entry(k, values.getString(k + "__animation", "stop"),
                    values.getInt(k + "__delay", 0), values.getInt(k + "__stopAt", 0)));
        }
        return out;
    }

    /** The first entry's animation id, or null when the stack is empty. */
    public static String firstAnimationId(ParamValues values) {
        List<Entry> all = entries(values);
        return all.isEmpty() ? null : all.get(0).animationId();
    }

    /** Appends an entry for {@code animationId} with no delay and returns its instance key. */
    public static String add(ParamValues values, String animationId) {
        // The counter only grows, so keys are never reused. With anim#0 and anim#1 present,
        // removing anim#0 and adding again gives anim#2.
        int seq = values.getInt(NEXT_SEQ_KEY, 0);
        values.setRaw(NEXT_SEQ_KEY, String.valueOf(seq + 1));
        String key = "anim#" + seq;
        List<String> keys = instanceKeys(values);
        keys.add(key);
        // Keys are joined with commas, so instance keys must contain none. The anim#N keys made
        // here never do.
        values.setRaw(STACK_KEY, String.join(",", keys));
        values.setRaw(key + "__animation", animationId);
        values.setRaw(key + "__delay", "0");
        values.setRaw(key + "__stopAt", "0");
        return key;
    }

    /**
     * Only the key leaves the list. Its __animation, __delay and __stopAt values stay in values,
     * but entries no longer reads them.
     */
    public static void remove(ParamValues values, String instanceKey) {
        List<String> keys = instanceKeys(values);
        keys.remove(instanceKey);
        values.setRaw(STACK_KEY, String.join(",", keys));
    }

    public static void setAnimation(ParamValues values, String instanceKey, String animationId) {
        values.setRaw(instanceKey + "__animation", animationId);
    }

    public static void setDelay(ParamValues values, String instanceKey, int delayTicks) {
        // Negative delays are stored as 0.
        values.setRaw(instanceKey + "__delay", String.valueOf(Math.max(0, delayTicks)));
    }

    public static void setStopAtTick(ParamValues values, String instanceKey, int stopAtTick) {
        // Negative stop ticks are stored as 0, which means the animation plays out.
        values.setRaw(instanceKey + "__stopAt", String.valueOf(Math.max(0, stopAtTick)));
    }
}

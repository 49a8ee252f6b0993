// Stand-in for Minecraft's GoalSelector (host stub): runs the usable goals each tick; a running goal
// holds its flags against goals of lower priority.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;

public class GoalSelector {
    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Wrapped> goals = new ArrayList<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(w -> w.priority));
    }

    /** removeAllGoals */
    public void m_262460_(Predicate<Goal> filter) {
        for (Iterator<Wrapped> it = goals.iterator(); it.hasNext(); ) {
            Wrapped w = it.next();
            if (!filter.test(w.goal)) continue;
            if (w.running) w.goal.m_8041_();
            it.remove();
        }
    }

    /** Host: the goals, for inspection. */
    public List<Goal> goals() {
        return goals.stream().map(w -> w.goal).toList();
    }

    /** tick */
    public void m_25373_() {
        for (Wrapped w : List.copyOf(goals)) {
            if (w.running && !w.goal.m_8045_()) {
                w.running = false;
                w.goal.m_8041_();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        // A higher-priority goal starts beside a lower one already holding its flags; vanilla
        // would usually stop the lower one.
        for (Wrapped w : List.copyOf(goals)) {
            if (w.running) {
                taken.addAll(w.goal.m_7684_());
                continue;
            }
            if (!Collections.disjoint(taken, w.goal.m_7684_())) continue;
            if (w.goal.m_8036_()) {
                w.running = true;
                taken.addAll(w.goal.m_7684_());
                w.goal.m_8056_();
            }
        }
        // All running goals tick each call; vanilla skips alternate ticks unless
        // requiresUpdateEveryTick.
        for (Wrapped w : List.copyOf(goals)) {
            if (w.running) w.goal.m_8037_();
        }
    }
}

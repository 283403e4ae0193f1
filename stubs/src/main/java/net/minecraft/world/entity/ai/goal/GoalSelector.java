// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: only what They Are Legion calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    public void m_262460_(Predicate<Goal> filter) {
        goals.removeIf(filter);
    }
}

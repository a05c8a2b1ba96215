/*
 * Keeps a list of pending tasks for each server level. Each tick runs every task for that level,
 * and tasks that return true are dropped. The map holds levels as weak keys, so the entry for a
 * level that is no longer referenced can be collected.
 */
package net.calvolor.draconicnext.common.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Small deterministic server-side delayed work queue, ticked per level. */
public final class WorldTasks {
    private static final Map<ServerLevel, List<Task>> TASKS = new WeakHashMap<>();

    private WorldTasks() {
    }

    public static void add(ServerLevel level, Task task) {
        TASKS.computeIfAbsent(level, ignored -> new ArrayList<>()).add(task);
    }

    public static void tick(ServerLevel level) {
        List<Task> tasks = TASKS.get(level);
        if (tasks == null) {
            return;
        }
        // Taking a snapshot and clearing the list means a task that calls add while ticking goes
        // into the cleared list and first runs on the next tick. The unfinished tasks are then put
        // back ahead of it, so the queue keeps its order.
        List<Task> running = new ArrayList<>(tasks);
        tasks.clear();
        List<Task> remaining = new ArrayList<>();
        for (Task task : running) {
            if (!task.tick(level)) {
                remaining.add(task);
            }
        }
        tasks.addAll(0, remaining);
        // Once nothing is pending, the level's entry is removed so later ticks return early.
        if (tasks.isEmpty()) {
            TASKS.remove(level);
        }
    }

    @FunctionalInterface
    public interface Task {
        /** Returns true once the task is finished. */
        boolean tick(ServerLevel level);
    }
}

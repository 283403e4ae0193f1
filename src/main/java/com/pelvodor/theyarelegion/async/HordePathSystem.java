/*
 * Plans routes for simulated hordes as background jobs and serves the results as waypoints. On
 * each tick, finished futures are first collected into a per-horde cache. Then up to the
 * configured number of eligible hordes have their state and nearby terrain captured, and each
 * capture is handed to AsyncHordePipeline.submit as a computePath task. computePath turns the
 * terrain cells into a grid, picks start and clipped goal cells, runs an eight-neighbour A* search
 * and condenses the route into at most six waypoints with water, blocked and confidence scores.
 * Each result carries the horde's asyncVersion from capture time, and nextWaypoint drops any
 * result whose version no longer matches. Three maps keyed by horde id and four counters hold all
 * shared state; clear empties the maps and cancels pending futures.
 */
package com.pelvodor.theyarelegion.async;

import com.pelvodor.theyarelegion.config.LegionConfig;
import com.pelvodor.theyarelegion.simulation.HordeState;
import com.pelvodor.theyarelegion.simulation.SimulatedHorde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

public final class HordePathSystem {
    /**
     * Newest reaped result per horde, which may be stale; reapFinishedJobs fills it, and
     * nextWaypoint, debugLine and shouldRequestPath read it.
     */
    private static final Map<UUID, HordePathResult> LATEST_RESULTS = new ConcurrentHashMap<>();
    /**
     * Submitted futures not yet reaped; at most one per horde, because shouldRequestPath refuses a
     * horde whose future is still running.
     */
    private static final Map<UUID, CompletableFuture<HordePathResult>> IN_FLIGHT = new ConcurrentHashMap<>();
    /**
     * Game time of each horde's last request, which spaces requests even when no result ever
     * arrives.
     */
    private static final Map<UUID, Long> LAST_REQUEST_TICK = new ConcurrentHashMap<>();

    /**
     * These counters only feed statsLine.
     */
    private static volatile long queuedJobs;
    private static volatile long completedJobs;
    private static volatile long failedJobs;
    private static volatile long staleResultsRejected;

    private HordePathSystem() {
    }

    public static void tick(ServerLevel level, Collection<SimulatedHorde> hordes, long gameTime) {
        // Reaping first lets jobs that finished since the last call publish their results and free
        // their horde before eligibility is checked; it still runs when the job limit is zero.
        reapFinishedJobs();

        int queued = 0;
        // Caps new jobs per call, in collection order; e.g. with 3, hordes after the third
        // accepted one wait for later calls.
        int limit = Math.max(0, LegionConfig.asyncPathMaxJobsPerStep);
        if (limit <= 0) {
            return;
        }

        for (SimulatedHorde horde : hordes) {
            if (queued >= limit) {
                break;
            }
            if (shouldRequestPath(horde, gameTime) && requestPath(level, horde, gameTime)) {
                queued++;
            }
        }
    }

    /**
     * Repeats the config and eligibility checks so direct callers cannot bypass spacing; returns
     * true only when a job was submitted.
     */
    public static boolean requestPath(ServerLevel level, SimulatedHorde horde, long gameTime) {
        if (LegionConfig.asyncPathMaxJobsPerStep <= 0) {
            return false;
        }
        if (!shouldRequestPath(horde, gameTime)) {
            return false;
        }

        // Both snapshots are taken here, on the calling thread, so the task reads only these
        // copies and never the live horde or level.
        HordeSnapshot hordeSnapshot = HordeSnapshot.capture(level, horde, gameTime);
        TerrainSnapshot terrainSnapshot = TerrainSnapshotSystem.captureRouteSnapshot(level, hordeSnapshot);
        CompletableFuture<HordePathResult> future = AsyncHordePipeline.submit(
                "path:" + horde.id(),
                () -> computePath(hordeSnapshot, terrainSnapshot)
        );
        // Recording the future and request tick right after submission is what makes
        // shouldRequestPath refuse a second request for this horde.
        IN_FLIGHT.put(horde.id(), future);
        LAST_REQUEST_TICK.put(horde.id(), gameTime);
        queuedJobs++;
        return true;
    }

    /**
     * Returns the first waypoint more than 24 blocks away horizontally; if none is that far, it
     * returns the last waypoint when distanceToSqr exceeds 64, and otherwise empty. E.g. waypoints
     * at 10, 30 and 40 blocks give the 30-block one.
     */
    public static Optional<HordeWaypoint> nextWaypoint(SimulatedHorde horde, long gameTime) {
        HordePathResult result = LATEST_RESULTS.get(horde.id());
        if (result == null) {
            return Optional.empty();
        }
        if (result.inputVersion() != horde.asyncVersion()) {
            // The two-argument remove deletes the entry only while it is still this result, so a
            // newer result stored meanwhile survives.
            LATEST_RESULTS.remove(horde.id(), result);
            staleResultsRejected++;
            return Optional.empty();
        }
        // Results older than four refresh intervals, with a floor of 40 ticks, are ignored but
        // kept; a 30-tick interval allows 120 ticks, and a 5-tick interval still allows 40.
        if (gameTime - result.computedAtGameTime() > Math.max(40L, LegionConfig.asyncPathRefreshIntervalTicks * 4L)) {
            return Optional.empty();
        }
        HordeWaypoint fallback = null;
        for (HordeWaypoint waypoint : result.waypoints()) {
            double dx = waypoint.x() - horde.x();
            double dz = waypoint.z() - horde.z();
            double distanceSqr = dx * dx + dz * dz;
            if (distanceSqr > 24.0D * 24.0D) {
                return Optional.of(waypoint);
            }
            fallback = waypoint;
        }
        if (fallback != null && horde.distanceToSqr(fallback.x(), fallback.z()) > 8.0D * 8.0D) {
            return Optional.of(fallback);
        }
        return Optional.empty();
    }

    /**
     * "stale" marks a cached result whose version no longer matches, which nextWaypoint would
     * reject.
     */
    public static String debugLine(SimulatedHorde horde, long gameTime) {
        HordePathResult result = LATEST_RESULTS.get(horde.id());
        CompletableFuture<HordePathResult> inFlight = IN_FLIGHT.get(horde.id());
        if (result == null) {
            return "asyncPath=none inFlight=" + (inFlight != null && !inFlight.isDone());
        }

        long age = Math.max(0L, gameTime - result.computedAtGameTime());
        String usable = result.inputVersion() == horde.asyncVersion() ? "usable" : "stale";
        return String.format(
                Locale.ROOT,
                "asyncPath=%s age=%dt confidence=%.2f waypoints=%d waterRisk=%.2f blocked=%.2f inFlight=%s",
                usable,
                age,
                result.confidence(),
                result.waypoints().size(),
                result.waterRisk(),
                result.blockedScore(),
                inFlight != null && !inFlight.isDone()
        );
    }

    public static String statsLine() {
        return "asyncPath queued=" + queuedJobs
                + ", completed=" + completedJobs
                + ", failed=" + failedJobs
                + ", inFlight=" + IN_FLIGHT.size()
                + ", cached=" + LATEST_RESULTS.size()
                + ", staleRejected=" + staleResultsRejected;
    }

    /**
     * cancel(false) does not interrupt a task already running, and since the map is emptied,
     * anything such a task returns is never reaped.
     */
    public static void clear() {
        IN_FLIGHT.values().forEach(future -> future.cancel(false));
        IN_FLIGHT.clear();
        LATEST_RESULTS.clear();
        LAST_REQUEST_TICK.clear();
    }

    /**
     * A horde qualifies only if it is neither depleted nor ARCHIVED, has no running job, lacks a
     * fresh matching result, and made its last request at least one refresh interval ago. The
     * interval has a floor of 20 ticks: with 10 configured, a request at tick 100 blocks new ones
     * until tick 120.
     */
    private static boolean shouldRequestPath(SimulatedHorde horde, long gameTime) {
        if (horde.isDepleted() || horde.state() == HordeState.ARCHIVED) {
            return false;
        }
        CompletableFuture<HordePathResult> inFlight = IN_FLIGHT.get(horde.id());
        if (inFlight != null && !inFlight.isDone()) {
            return false;
        }

        HordePathResult latest = LATEST_RESULTS.get(horde.id());
        // After a version change, a recent result no longer forces a wait, but the request-tick
        // spacing below still applies.
        if (latest != null
                && latest.inputVersion() == horde.asyncVersion()
                && gameTime - latest.computedAtGameTime() < Math.max(20, LegionConfig.asyncPathRefreshIntervalTicks)) {
            return false;
        }

        Long lastRequest = LAST_REQUEST_TICK.get(horde.id());
        return lastRequest == null || gameTime - lastRequest >= Math.max(20, LegionConfig.asyncPathRefreshIntervalTicks);
    }

    /**
     * Done futures are gathered during iteration and removed from the map only after the loop.
     */
    private static void reapFinishedJobs() {
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, CompletableFuture<HordePathResult>> entry : IN_FLIGHT.entrySet()) {
            CompletableFuture<HordePathResult> future = entry.getValue();
            if (!future.isDone()) {
                continue;
            }

            finished.add(entry.getKey());
            try {
                // join rethrows a failed or cancelled job as an unchecked exception, which is
                // counted as a failure; a null result is dropped without being counted.
                HordePathResult result = future.join();
                if (result != null) {
                    // Keyed by the id inside the result, which computePath copies from the
                    // snapshot, so it matches the IN_FLIGHT key.
                    LATEST_RESULTS.put(result.hordeId(), result);
                    completedJobs++;
                }
            } catch (RuntimeException exception) {
                failedJobs++;
            }
        }
        finished.forEach(IN_FLIGHT::remove);
    }

    /**
     * Works only on the snapshots. Cells are indexed by packed coordinates, start and goal move to
     * the nearest passable cells when any exist, and A* links them. If the search finds nothing,
     * the result is a single waypoint at the goal cell's centre, with blockedScore and waterRisk
     * of 1.0 and confidence 0.1.
     */
    private static HordePathResult computePath(HordeSnapshot horde, TerrainSnapshot terrain) {
        Map<Long, TerrainCellSnapshot> cells = new HashMap<>();
        for (TerrainCellSnapshot cell : terrain.cells()) {
            cells.put(cellKey(cell.cellX(), cell.cellZ()), cell);
        }

        int cellSize = terrain.cellSizeBlocks();
        int startX = TerrainSnapshotSystem.cellCoordinate(horde.x(), cellSize);
        int startZ = TerrainSnapshotSystem.cellCoordinate(horde.z(), cellSize);
        GoalCell goal = clippedGoalCell(horde, terrain);
        // With no passable cell, the raw cells are used, and the search then succeeds only if
        // start and goal coincide.
        Node start = nearestUsableNode(cells, startX, startZ).orElse(new Node(startX, startZ));
        Node end = nearestUsableNode(cells, goal.x(), goal.z()).orElse(new Node(goal.x(), goal.z()));
        List<Node> path = search(cells, start, end);
        if (path.isEmpty()) {
            HordeWaypoint fallback = new HordeWaypoint(
                    TerrainSnapshotSystem.cellCenter(end.x(), cellSize),
                    TerrainSnapshotSystem.cellCenter(end.z(), cellSize),
                    0.0D
            );
            return new HordePathResult(horde.hordeId(), horde.inputVersion(), horde.gameTime(), List.of(fallback), 1.0D, 1.0D, 0.1D);
        }

        List<HordeWaypoint> waypoints = compressWaypoints(path, cells, cellSize);
        // Share of path cells whose type is WATER; e.g. 2 of 10 gives 0.2.
        double waterRisk = path.stream()
                .map(node -> cells.get(cellKey(node.x(), node.z())))
                .filter(cell -> cell != null && cell.type() == TerrainCellType.WATER)
                .count();
        waterRisk /= Math.max(1, path.size());

        // Each path cell adds walkCost/64 capped at 1, and a missing cell counts as 1; e.g. costs
        // 16 and 48 average to 0.5.
        double blockedScore = path.stream()
                .mapToDouble(node -> {
                    TerrainCellSnapshot cell = cells.get(cellKey(node.x(), node.z()));
                    return cell == null ? 1.0D : Math.min(1.0D, cell.walkCost() / 64.0D);
                })
                .average()
                .orElse(1.0D);

        // Water weighs 0.70 and blockage 0.35: waterRisk 0.2 with blockedScore 0.5 gives 1 - 0.14
        // - 0.175 = 0.685, which is then passed to Mth.m_14008_ with 0.05 and 1.0.
        double confidence = Mth.m_14008_(1.0D - waterRisk * 0.70D - blockedScore * 0.35D, 0.05D, 1.0D);
        return new HordePathResult(
                horde.hordeId(),
                horde.inputVersion(),
                horde.gameTime(),
                waypoints,
                blockedScore,
                waterRisk,
                confidence
        );
    }

    /**
     * Aims from the horde toward its target. If the target is within 0.0001 blocks, it aims along
     * the horde's direction, and if that is also near zero, along +X. The distance is cut to 0.42
     * of the snapshot's shorter cell span in blocks, but not below one cell: cells 0..20 on both
     * axes at 8 blocks each allow 20*8*0.42 = 67.2 blocks, so a target 200 blocks away gives the
     * cell about 67 blocks along that line. That cell then goes through Mth.m_14045_ with the
     * snapshot's min and max cells.
     */
    private static GoalCell clippedGoalCell(HordeSnapshot horde, TerrainSnapshot terrain) {
        int cellSize = terrain.cellSizeBlocks();
        int startX = TerrainSnapshotSystem.cellCoordinate(horde.x(), cellSize);
        int startZ = TerrainSnapshotSystem.cellCoordinate(horde.z(), cellSize);
        double dx = horde.targetX() - horde.x();
        double dz = horde.targetZ() - horde.z();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.0001D) {
            dx = horde.directionX();
            dz = horde.directionZ();
            length = Math.sqrt(dx * dx + dz * dz);
        }
        if (length < 0.0001D) {
            dx = 1.0D;
            dz = 0.0D;
            length = 1.0D;
        }

        int minCellX = terrain.cells().stream().mapToInt(TerrainCellSnapshot::cellX).min().orElse(startX);
        int maxCellX = terrain.cells().stream().mapToInt(TerrainCellSnapshot::cellX).max().orElse(startX);
        int minCellZ = terrain.cells().stream().mapToInt(TerrainCellSnapshot::cellZ).min().orElse(startZ);
        int maxCellZ = terrain.cells().stream().mapToInt(TerrainCellSnapshot::cellZ).max().orElse(startZ);
        double maxDistance = Math.max(cellSize, Math.min(maxCellX - minCellX, maxCellZ - minCellZ) * cellSize * 0.42D);
        double wantedDistance = Math.min(length, maxDistance);
        int goalX = TerrainSnapshotSystem.cellCoordinate(horde.x() + (dx / length) * wantedDistance, cellSize);
        int goalZ = TerrainSnapshotSystem.cellCoordinate(horde.z() + (dz / length) * wantedDistance, cellSize);
        return new GoalCell(
                Mth.m_14045_(goalX, minCellX, maxCellX),
                Mth.m_14045_(goalZ, minCellZ, maxCellZ)
        );
    }

    /**
     * Picks the passable cell with the lowest squared cell distance plus 0.02 times walkCost, so
     * cost only breaks near ties: an adjacent cell with walkCost 100 scores 3 and loses to a
     * diagonal cell with walkCost 0, which scores 2.
     */
    private static Optional<Node> nearestUsableNode(Map<Long, TerrainCellSnapshot> cells, int wantedX, int wantedZ) {
        Node best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (TerrainCellSnapshot cell : cells.values()) {
            if (!isPassable(cell)) {
                continue;
            }
            double dx = cell.cellX() - wantedX;
            double dz = cell.cellZ() - wantedZ;
            double score = dx * dx + dz * dz + cell.walkCost() * 0.02D;
            if (score < bestScore) {
                best = new Node(cell.cellX(), cell.cellZ());
                bestScore = score;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * A* over the cell grid. Queue entries are never updated; a cheaper path pushes a duplicate,
     * and the closed set skips later copies. Every poll, duplicates included, counts toward the
     * 4096 limit, and reaching it returns an empty list, just as an empty queue does.
     */
    private static List<Node> search(Map<Long, TerrainCellSnapshot> cells, Node start, Node goal) {
        PriorityQueue<PathNode> open = new PriorityQueue<>(Comparator.comparingDouble(PathNode::estimatedTotalCost));
        Map<Node, Double> bestCost = new HashMap<>();
        Map<Node, Node> parent = new HashMap<>();
        Set<Node> closed = new HashSet<>();
        open.add(new PathNode(start, 0.0D, heuristic(start, goal)));
        bestCost.put(start, 0.0D);

        int visited = 0;
        while (!open.isEmpty() && visited++ < 4096) {
            PathNode current = open.poll();
            if (!closed.add(current.node())) {
                continue;
            }
            // The goal must pass the neighbour checks to be queued, so a goal cell that is missing
            // or impassable is reached only when it equals the start.
            if (current.node().equals(goal)) {
                return reconstruct(parent, goal);
            }

            for (Node next : neighbors(current.node())) {
                TerrainCellSnapshot nextCell = cells.get(cellKey(next.x(), next.z()));
                if (nextCell == null || !isPassable(nextCell)) {
                    continue;
                }

                // currentCell is null when the start came from raw coordinates, and movementCost
                // then skips the slope term.
                TerrainCellSnapshot currentCell = cells.get(cellKey(current.node().x(), current.node().z()));
                double stepCost = movementCost(current.node(), next, currentCell, nextCell);
                double newCost = current.cost() + stepCost;
                // Step costs are never negative, so the start's recorded 0 is never beaten; the
                // start never gains a parent, and that is where reconstruct stops.
                if (newCost >= bestCost.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                    continue;
                }
                bestCost.put(next, newCost);
                parent.put(next, current.node());
                open.add(new PathNode(next, newCost, newCost + heuristic(next, goal)));
            }
        }

        return List.of();
    }

    /**
     * Follows parent links back from the goal, then reverses them, giving the nodes from start to
     * goal inclusive; a start equal to the goal gives a one-node path.
     */
    private static List<Node> reconstruct(Map<Node, Node> parent, Node goal) {
        List<Node> path = new ArrayList<>();
        Node current = goal;
        path.add(current);
        while (parent.containsKey(current)) {
            current = parent.get(current);
            path.add(current);
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * All eight surrounding cells, diagonals included.
     */
    private static List<Node> neighbors(Node node) {
        List<Node> neighbors = new ArrayList<>(8);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                neighbors.add(new Node(node.x() + dx, node.z() + dz));
            }
        }
        return neighbors;
    }

    /**
     * Type cost plus 0.05 per walkCost plus 0.6 per block of height change beyond 2, all
     * multiplied by 1.414 for a diagonal step. E.g. a diagonal step onto DRY with walkCost 10 and
     * a 5-block rise costs (1 + 0.5 + 1.8) * 1.414 ≈ 4.67.
     */
    private static double movementCost(Node from, Node to, TerrainCellSnapshot fromCell, TerrainCellSnapshot toCell) {
        double diagonal = from.x() != to.x() && from.z() != to.z() ? 1.414D : 1.0D;
        double slope = fromCell == null ? 0.0D : Math.max(0.0D, Math.abs(toCell.surfaceY() - fromCell.surfaceY()) - 2.0D) * 0.60D;
        double typeCost = switch (toCell.type()) {
            case DRY -> 1.0D;
            case UNKNOWN -> 4.0D;
            case CLIFF -> 8.0D;
            case WATER -> 18.0D;
            case BLOCKED -> 32.0D;
        };
        return diagonal * (typeCost + toCell.walkCost() * 0.05D + slope);
    }

    /**
     * WATER and BLOCKED cells fail this test, so search never steps onto them.
     */
    private static boolean isPassable(TerrainCellSnapshot cell) {
        return cell.type() == TerrainCellType.DRY
                || cell.type() == TerrainCellType.UNKNOWN
                || cell.type() == TerrainCellType.CLIFF;
    }

    /**
     * Octile distance in cells, about 1 per straight step and 1.414 per diagonal, matching the
     * cheapest DRY steps; dx 3 and dz 1 give 3 + 0.414 = 3.414.
     */
    private static double heuristic(Node node, Node goal) {
        int dx = Math.abs(goal.x() - node.x());
        int dz = Math.abs(goal.z() - node.z());
        return Math.max(dx, dz) + (Math.sqrt(2.0D) - 1.0D) * Math.min(dx, dz);
    }

    /**
     * Keeps each node where direction changes, every fifth index and the last node, stopping at
     * six waypoints; index 0 is never emitted. A straight 8-node path yields nodes 5 and 7. Each
     * waypoint sits at its cell's centre and carries the cell's walkCost, or 0 if the cell is
     * missing.
     */
    private static List<HordeWaypoint> compressWaypoints(List<Node> path, Map<Long, TerrainCellSnapshot> cells, int cellSize) {
        if (path.size() <= 1) {
            Node only = path.isEmpty() ? new Node(0, 0) : path.get(0);
            return List.of(new HordeWaypoint(TerrainSnapshotSystem.cellCenter(only.x(), cellSize), TerrainSnapshotSystem.cellCenter(only.z(), cellSize), 0.0D));
        }

        List<HordeWaypoint> waypoints = new ArrayList<>();
        int lastDx = 0;
        int lastDz = 0;
        for (int i = 1; i < path.size(); i++) {
            Node previous = path.get(i - 1);
            Node current = path.get(i);
            int dx = Integer.compare(current.x() - previous.x(), 0);
            int dz = Integer.compare(current.z() - previous.z(), 0);
            // Directions are compared by the signs of dx and dz, so only a change among the eight
            // step directions counts; the first step has nothing to compare with.
            boolean turn = i > 1 && (dx != lastDx || dz != lastDz);
            boolean spaced = i % 5 == 0;
            boolean end = i == path.size() - 1;
            if (turn || spaced || end) {
                TerrainCellSnapshot cell = cells.get(cellKey(current.x(), current.z()));
                double cost = cell == null ? 0.0D : cell.walkCost();
                waypoints.add(new HordeWaypoint(TerrainSnapshotSystem.cellCenter(current.x(), cellSize), TerrainSnapshotSystem.cellCenter(current.z(), cellSize), cost));
                if (waypoints.size() >= 6) {
                    return waypoints;
                }
            }
            lastDx = dx;
            lastDz = dz;
        }
        return waypoints;
    }

    private static long cellKey(int x, int z) {
        // x fills the high 32 bits and z's raw bits the low 32, so each pair gets a distinct key;
        // x 1 with z -1 gives 0x1FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private record GoalCell(int x, int z) {
    }

    /**
     * Record value equality lets Node act as a key in bestCost, parent and closed.
     */
    private record Node(int x, int z) {
    }

    /**
     * cost is the path cost so far; the queue orders entries by estimatedTotalCost, which is cost
     * plus the heuristic.
     */
    private record PathNode(Node node, double cost, double estimatedTotalCost) {
    }
}

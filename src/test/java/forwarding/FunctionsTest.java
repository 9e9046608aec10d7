/*
 * Starts one in-process Neo4j for the whole class, with the net procedures and functions
 * registered and example.cypher loaded, then checks their results through Cypher. The query and
 * value helpers run statements transactionally. The trees and ecs helpers turn results into
 * order-free strings, so the assertions don't depend on row or set order.
 * computeTreesInsertsThenMerges deletes its State nodes at the end, because every test shares the
 * same database.
 */
package forwarding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Runs the procedures and functions through Cypher on the README's example network.
 */
class FunctionsTest {

    static Neo4j neo4j;

    @BeforeAll
    static void start() throws Exception {
        // example.cypher is read relative to the working directory, so the tests must run from the
        // folder that holds it.
        neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer()
                .withProcedure(Functions.class).withFunction(Functions.class).withFunction(IpFunctions.class)
                .withFixture(Files.readString(Path.of("example.cypher"))).build();
    }

    @AfterAll
    static void stop() {
        neo4j.close();
    }

    static List<Map<String, Object>> query(String cypher) {
        // The transformer collects the rows while the transaction is still open, because a Result
        // can't be read after it closes.
        return neo4j.defaultDatabaseService().executeTransactionally(cypher, Map.of(),
                r -> r.stream().collect(Collectors.toList()));
    }

    static Object value(String cypher) {
        // Wraps an expression as RETURN ... AS v and takes v from the first row.
        return query("RETURN " + cypher + " AS v").get(0).get("v");
    }

    static Set<String> trees(boolean withEcs) {
        // Each row is flattened to "port|tree|flag" and put in a set, so row order is ignored.
        return query("CALL net.trees.print(['r1,e0'], " + withEcs + ")").stream()
                .map(r -> r.get("port") + "|" + r.get("tree") + "|" + r.get("flag")).collect(Collectors.toSet());
    }

    @Test
    void printTrees() {
        assertEquals(Set.of(
                "r1,e0|r1,e0 r1,e1 r2,e0 r2,e2 r3,e0 r3,e0 [2] |branch loop",
                "r1,e0|r1,e0 r1,e1 r2,e0 r2,e2 r3,e0 r3,e1 [1] |dead",
                "r1,e0|r1,e0 r1,e1 r2,e0 r2,e2 r3,e0 r3,e2 r1,e0 [1] |loop"), trees(false));
        // With ECs shown, the set narrows along the path: from [1, 2, 3, 4] to [1, 2] at r2,e2 and
        // then to [1] at r3,e2.
        assertEquals(true, trees(true).contains("r1,e0|r1,e0 [1, 2, 3, 4] r1,e1 [1, 2, 3, 4] r2,e0 [1, 2, 3, 4] "
                + "r2,e2 [1, 2] r3,e0 [1, 2] r3,e2 [1] r1,e0 [1] |loop"));
    }

    @Test
    void computeTreesInsertsThenMerges() {
        query("CALL net.trees.compute(['r1,e0'], true, false)");
        // Nine states and eight edges form one tree: the five-state shared prefix plus branches of
        // one, one and two states.
        assertEquals(List.of(Map.of("n", 9L, "edges", 8L)),
                query("MATCH (s:State) OPTIONAL MATCH (s)-[e:FWD_NEXT]->() RETURN count(DISTINCT s) AS n, count(e) AS edges"));
        assertEquals(List.of(Map.of("flag", "branch loop", "ecs", List.of(2L)), Map.of("flag", "dead", "ecs", List.of(1L)),
                Map.of("flag", "loop", "ecs", List.of(1L))),
                query("MATCH (s:State) WHERE s.flag IS NOT NULL RETURN s.flag AS flag, [x IN s.ecs | x] AS ecs ORDER BY flag"));
        // Merging links to the first state of the same origin on each port: one new root, 8 more edges.
        query("CALL net.trees.compute(['r1,e0'], false, true)");
        assertEquals(List.of(Map.of("n", 10L, "edges", 16L)),
                query("MATCH (s:State) OPTIONAL MATCH (s)-[e:FWD_NEXT]->() RETURN count(DISTINCT s) AS n, count(e) AS edges"));
        query("MATCH (s:State) DETACH DELETE s");
    }

    static String ecs(Object list) {
        List<?> l = (List<?>) list;
        // The first element is the complement flag and the rest is sorted, e.g. [0, 3, 2] gives "0
        // [2, 3]".
        return l.isEmpty() ? "[]" : l.get(0) + " " + new TreeSet<>(l.subList(1, l.size()));
    }

    @Test
    void apIntersect() {
        assertEquals("0 [2, 3]", ecs(value("net.ap.intersect([1,2,3], false, [2,3,4], false)")));
        assertEquals("0 [1, 3]", ecs(value("net.ap.intersect([1,2,3], false, [2], true)")));
        // (U - {1}) & (U - {2}) = U - {1, 2}, so the result keeps flag 1.
        assertEquals("1 [1, 2]", ecs(value("net.ap.intersect([1], true, [2], true)")));
        assertEquals("0 [1, 3]", ecs(value("net.ap.intersect([2], true, [1,3], false)")));
    }

    @Test
    void apUnions() {
        assertEquals("0 [1, 2]", ecs(value("net.ap.unions([[0,1],[0,2]])")));
        // Both inputs are complements, so their union keeps only the shared excluded EC, 2.
        assertEquals("1 [2]", ecs(value("net.ap.unions([[1,1,2],[1,2,3]])")));
        assertEquals("1 [2]", ecs(value("net.ap.unions([[0,1],[1,1,2]])")));
        // (U - {1, 2}) | {2} = U - {1}.
        assertEquals("1 [1]", ecs(value("net.ap.unions([[1,1,2],[0,2]])")));
        assertEquals("[]", ecs(value("net.ap.unions([])")));
    }

    @Test
    void isIpInSubnet() {
        // A /0 subnet contains every address.
        assertEquals(List.of(true, false, true), value("[net.ip.isIpInSubnet('10.1.0.0/16', '10.1.2.3'), "
                + "net.ip.isIpInSubnet('10.1.0.0/16', '10.2.0.1'), net.ip.isIpInSubnet('0.0.0.0/0', '192.0.2.1')]"));
    }

    @Test
    void isInPrefixRange() {
        assertEquals(List.of(true, true, true, true, true, false, false), value("[net.ip.isInPrefixRange('*', '10.0.0.1'), "
                + "net.ip.isInPrefixRange('10.0.0.0/8', '10.0.0.0/8'), net.ip.isInPrefixRange('10.0.0.0/8', '10.3.0.1'), "
                + "net.ip.isInPrefixRange('10.0.0.0/8:16-24', '10.1.0.0/16'), net.ip.isInPrefixRange('10.0.0.0/8:16-24', '10.0.0.0/16'), "
                + "net.ip.isInPrefixRange('10.0.0.0/8:16-24', '11.0.0.0/16'), net.ip.isInPrefixRange('10.0.0.0/8:16-24', '10.1.1.0/25')]"));
    }
}

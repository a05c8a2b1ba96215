package net.calvolor.draconicnext.common.client.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed Wavefront OBJ model: a list of all quads plus a name → quads map for the named objects/groups.
 * Polygons other than quads are fan-triangulated and each triangle is recorded as a <em>four-corner quad</em>
 * whose last corner repeats the third.
 */
public final class ObjModel {

    /**
     * Position, texture coordinate (already V-flipped if requested) and normal, as stored after
     * parsing.
     */
    public record Vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
    }

    /**
     * Corners are emitted in a, b, c, d order. For a triangle, d equals c.
     */
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d) {
    }

    public static final ObjModel EMPTY = new ObjModel(new LinkedHashMap<>());

    private final Map<String, List<Quad>> groups;
    private final List<Quad> all;

    /**
     * all concatenates group lists in the order each group name first appeared.
     */
    private ObjModel(Map<String, List<Quad>> groups) {
        this.groups = Collections.unmodifiableMap(groups);
        List<Quad> allQuads = new ArrayList<>();
        groups.values().forEach(allQuads::addAll);
        this.all = List.copyOf(allQuads);
    }

    /** Every quad in the model, regardless of group. */
    public List<Quad> quads() {
        return all;
    }

    /** The quads belonging to one named object/group, or empty if absent. */
    public List<Quad> quads(String group) {
        // An unknown name yields an empty immutable list, never null.
        return groups.getOrDefault(group, List.of());
    }

    public Set<String> groups() {
        return groups.keySet();
    }

    public boolean isEmpty() {
        return all.isEmpty();
    }

    /** {min x,y,z, max x,y,z} over all vertices; all zeros for an empty model. */
    public float[] bounds() {
        // The starting values are the extremes so that the first vertex replaces them.
        if (all.isEmpty()) return new float[6];
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Quad q : all) {
            for (Vertex v : new Vertex[]{q.a, q.b, q.c, q.d}) {
                b[0] = Math.min(b[0], v.x);
                b[1] = Math.min(b[1], v.y);
                b[2] = Math.min(b[2], v.z);
                b[3] = Math.max(b[3], v.x);
                b[4] = Math.max(b[4], v.y);
                b[5] = Math.max(b[5], v.z);
            }
        }
        return b;
    }

    /** Parse an OBJ with the V coordinate flipped ({@link #parse(BufferedReader, boolean) flipV}). */
    public static ObjModel parse(BufferedReader reader) throws IOException {
        // This overload flips V by default.
        return parse(reader, true);
    }

    /**
     * Parse from a reader.
     *
     * @param flipV whether to flip the UV V coordinate ({@code v = 1 - v})
     */
    public static ObjModel parse(BufferedReader reader, boolean flipV) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        Map<String, List<Quad>> groups = new LinkedHashMap<>();
        // Faces that come before any o or g line go to "default". A later o or g with no name
        // returns there too.
        List<Quad> current = groups.computeIfAbsent("default", k -> new ArrayList<>());

        String line;
        while ((line = reader.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Tokens are split on runs of whitespace, and parts[0] is the keyword.
            String[] parts = line.split("\\s+");
            switch (parts[0]) {
                case "v" -> positions.add(floats(parts, 3));
                case "vt" -> {
                    float[] uv = floats(parts, 2);
                    // The flip mirrors V, e.g. 0.25 becomes 0.75.
                    uvs.add(new float[]{uv[0], flipV ? 1f - uv[1] : uv[1]});
                }
                case "vn" -> normals.add(floats(parts, 3));
                // Only the first name token is used. Reusing a name appends to that same list, so
                // scattered groups merge.
                case "o", "g" -> current = groups.computeIfAbsent(parts.length > 1 ? parts[1] : "default", k -> new ArrayList<>());
                case "f" -> {
                    int count = parts.length - 1;
                    // Lines with fewer than three corners cannot form a face and are ignored.
                    if (count < 3) continue;
                    int[][] corners = new int[count][];
                    // Indices resolve against the counts so far, so negative references only reach
                    // data defined above this face.
                    for (int i = 0; i < count; i++) corners[i] = corner(parts[i + 1], positions.size(), uvs.size(), normals.size());
                    if (count == 4) {
                        current.add(quad(corners[0], corners[1], corners[2], corners[3], positions, uvs, normals));
                    } else { // fan-triangulate, stored as degenerate quads for the quad emitter
                        // An n-corner face gives n-2 triangles around corner 0. For example, a
                        // pentagon gives (0,1,2), (0,2,3) and (0,3,4), and a triangle gives one
                        // quad (0,1,2,2).
                        for (int i = 1; i + 1 < count; i++) {
                            current.add(quad(corners[0], corners[i], corners[i + 1], corners[i + 1], positions, uvs, normals));
                        }
                    }
                }
                default -> {
                }
            }
        }
        // Drop groups that defined no faces
        groups.values().removeIf(List::isEmpty);
        return new ObjModel(groups);
    }

    private static float[] floats(String[] parts, int n) {
        float[] out = new float[n];
        // Missing trailing numbers stay 0 and extra ones are ignored, so "vt 0.5" gives {0.5, 0}.
        // A malformed number throws out of parse.
        for (int i = 0; i < n && i + 1 < parts.length; i++) out[i] = Float.parseFloat(parts[i + 1]);
        return out;
    }

    private static int index(String token, int size) {
        // An empty slot, as in "1//3", means absent, marked -1.
        if (token.isEmpty()) return -1;
        int i = Integer.parseInt(token);
        // OBJ indices are 1-based, so "3" gives 2. With 5 items, "-1" gives 4, the last.
        return i < 0 ? size + i : i - 1; // negative indices are relative to the current end
    }

    private static int[] corner(String token, int positions, int uvs, int normals) {
        // The -1 limit keeps empty slots, so "1//3" splits to ["1", "", "3"] and keeps the normal
        // in position 2.
        String[] bits = token.split("/", -1);
        int p = index(bits[0], positions);
        int t = bits.length > 1 ? index(bits[1], uvs) : -1;
        int n = bits.length > 2 ? index(bits[2], normals) : -1;
        return new int[]{p, t, n};
    }

    private static Quad quad(int[] ia, int[] ib, int[] ic, int[] id,
                             List<float[]> positions, List<float[]> uvs, List<float[]> normals) {
        // A flat fallback normal from the face, used when a corner carries no vn reference.
        float[] pa = positions.get(ia[0]), pb = positions.get(ib[0]), pc = positions.get(ic[0]);
        float ex = pb[0] - pa[0], ey = pb[1] - pa[1], ez = pb[2] - pa[2];
        float fx = pc[0] - pa[0], fy = pc[1] - pa[1], fz = pc[2] - pa[2];
        // This computes (b-a)×(c-a). For a=(0,0,0), b=(1,0,0), c=(0,1,0) the result is (0,0,1), so
        // counter-clockwise corners face the viewer.
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Collinear corners give zero length, and straight up is used instead of dividing by zero.
        float[] n = len == 0 ? new float[]{0, 1, 0} : new float[]{nx / len, ny / len, nz / len};

        return new Quad(vertex(ia, positions, uvs, normals, n), vertex(ib, positions, uvs, normals, n),
                vertex(ic, positions, uvs, normals, n), vertex(id, positions, uvs, normals, n));
    }

    private static Vertex vertex(int[] c, List<float[]> positions, List<float[]> uvs, List<float[]> normals, float[] faceNormal) {
        float[] p = positions.get(c[0]);
        // A missing UV becomes (0,0), and a missing normal takes the face normal. An out-of-range
        // index throws out of parse.
        float[] t = c[1] >= 0 ? uvs.get(c[1]) : new float[]{0f, 0f};
        float[] n = c[2] >= 0 ? normals.get(c[2]) : faceNormal;
        return new Vertex(p[0], p[1], p[2], t[0], t[1], n[0], n[1], n[2]);
    }
}

/*
 * Turns a MeshData into a sprite Frame. Vertices are scaled, run through a 12-bit fixed-point
 * rotation, offset by the camera and perspective-divided into screenX, screenY and depth. Both
 * render paths shift these coordinates so the bounding box starts at zero. They mark faces by the
 * winding of their projected triangles, pack the visible faces into depth sort keys and draw them
 * from the largest key down. renderToImage fills flat triangles and outlines edges next to hidden
 * or missing neighbours; renderTextured rasterizes textured triangles into a 16-bit buffer and
 * encodes it into an Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MeshRenderer {

    public int paletteIndex;
    /**
     * 128 means 1:1, because coordinates and extents are multiplied by the scale and then shifted
     * right by 7; 256 doubles the size.
     */
    private int scale;
    public int scaledWidth;
    public int scaledHeight;
    public int scaledDepth;

    public RenderSurface surface;
    public int fallbackColor = -1;
    public int lineColor;
    public MeshData mesh;
    public int[] screenX;
    public int[] screenY;
    public int[] depth;
    public int angle;
    public int camX;
    public int camY;
    /**
     * Subtracted from every transformed z, so it sets how far the mesh sits along the depth axis
     * before the perspective divide.
     */
    public int cameraDistance = 0xff000;
    /**
     * Static, so it applies to all renderers; a value of 6 multiplies x and y by 64 before they
     * are divided by depth.
     */
    public static int projShift = 6;

    public int faceCount;
    public int vertexCount;
    public int cullMargin;

    public short[] edgeAB; // per-face: neighbor face index sharing edge A-B
    public short[] edgeBC; // per-face: neighbor face index sharing edge B-C
    public short[] edgeCA; // per-face: neighbor face index sharing edge C-A
    /**
     * Has one extra slot at index faceCount that is never written and stays false; it stands for a
     * missing neighbour.
     */
    public boolean[] facing;
    public long[] sortKeys; // packed: depth in upper bits, face index in lower
    public int visibleFaceCount;
    public short followEdge;
    public int selectedIndex = -1;

    public static int frameIndex;
    public static int slotIndex;

    // 12-bit fixed point transform, spin* is the fourth column
    public int rotationM00;
    public int rotationM01;
    public int rotationM02;
    public int spinX;
    public int rotationM10;
    public int rotationM11;
    public int rotationM12;
    public int spinY;
    public int rotationM20;
    public int rotationM21;
    public int rotationM22;
    public int spinZ;

    /**
     * surface is read from BaseCanvas.surface once, here, so that surface must already exist when
     * a renderer is created.
     */
    public MeshRenderer(MeshData mesh, int scale) {
        this.scale = scale;
        this.surface = BaseCanvas.surface;
        this.setMesh(mesh);
    }

    /**
     * Sizes the projection arrays to the new vertex count, scales the extents the same way as the
     * vertices (extentX 64 at scale 256 gives 128) and restores the identity transform.
     */
    public void setMesh(MeshData mesh) {
        this.mesh = mesh;
        this.faceCount = mesh.faceA.length;
        this.vertexCount = mesh.vertexX.length;
        this.screenX = new int[this.vertexCount];
        this.screenY = new int[this.vertexCount];
        this.depth = new int[this.vertexCount];
        this.scaledWidth = (mesh.extentX * this.scale) >> 7;
        this.scaledHeight = (mesh.extentY * this.scale) >> 7;
        this.scaledDepth = (mesh.extentZ * this.scale) >> 7;
        this.resetTransform();
    }


    /**
     * centerX and centerY are halved before use; both render paths pass 0,0 and rely on the later
     * bounds shift for placement. Each vertex is scaled, multiplied by the 3x3 part of the
     * transform, shifted back out of 12-bit fixed point, offset by camX, camY and cameraDistance,
     * and then divided by its depth.
     */
    public void projectVertices(int centerX, int centerY) {
        centerX >>= 1;
        centerY >>= 1;
        int m00 = this.rotationM00;
        int m01 = this.rotationM01;
        int m02 = this.rotationM02;
        int m10 = this.rotationM10;
        int m11 = this.rotationM11;
        int m12 = this.rotationM12;
        int m20 = this.rotationM20;
        int m21 = this.rotationM21;
        int m22 = this.rotationM22;

        for (int i = this.vertexCount - 1; i >= 0; i--) {
            int px = mesh.vertexX[i];
            int py = mesh.vertexY[i];
            int pz = mesh.vertexZ[i];

            px = (px * scale) >> 7;
            py = (py * scale) >> 7;
            pz = (pz * scale) >> 7;

            int dx = (px * m00) + (py * m01) + (pz * m02);
            int dy = (px * m10) + (py * m11) + (pz * m12);
            int dz = (px * m20) + (py * m21) + (pz * m22);

            dx >>= 12;
            dy >>= 12;
            dz >>= 12;

            dx -= this.camX;
            dy -= this.camY;
            dz -= this.cameraDistance;
            // dz is kept as the vertex depth for the sort keys and is also the divisor below, so a
            // transformed z equal to cameraDistance would throw ArithmeticException.
            this.depth[i] = dz;

            // perspective projection
            this.screenX[i] = (((dx << projShift) / dz) + centerX);
            // Y is negated so that positive mesh y points up the screen.
            this.screenY[i] = (((-dy << projShift) / dz) + centerY);
        }

    }

    /**
     * Finds for every face the neighbor faces across its three edges.
     */
    public void computeEdges() {
        this.edgeAB = new short[this.faceCount];
        this.edgeBC = new short[this.faceCount];
        this.edgeCA = new short[this.faceCount];
        // The neighbour search starts at the last face, and face indices must fit in a short for
        // these arrays.
        this.followEdge = (short) (this.faceCount - 1);

        for (int face = 0; face < this.faceCount; face++) {
            int vertA = this.mesh.faceA[face];
            int vertB = this.mesh.faceB[face];
            int vertC = this.mesh.faceC[face];
            this.edgeAB[face] = findSharedFace(face, vertA, vertB);
            this.edgeBC[face] = findSharedFace(face, vertB, vertC);
            this.edgeCA[face] = findSharedFace(face, vertC, vertA);
        }
    }

    /**
     * Searches another face that contains both given vertices.
     *
     * @param currentFace face to skip
     * @param va          first vertex index of the edge
     * @param vb          second vertex index of the edge
     * @return the index of face that shares this edge, or {@code mesh.faceA.length}
     * if shared edge not found
     */
    public short findSharedFace(int currentFace, int va, int vb) {
        // Vertex indices are compared by absolute value, so a negated index names the same vertex.
        if (va < 0) {
            va = -va;
        }
        if (vb < 0) {
            vb = -vb;
        }

        // Scanning downward returns the highest-indexed other face that holds both vertices; any
        // further faces sharing the edge are ignored.
        for (short f = (short) this.followEdge; f >= 0; f--) {
            if (f == currentFace) {
                continue;
            }
            int fa = mesh.faceA[f];
            int fb = mesh.faceB[f];
            int fc = mesh.faceC[f];
            if (fa < 0) {
                fa = -fa;
            }
            if (fb < 0) {
                fb = -fb;
            }
            if (fc < 0) {
                fc = -fc;
            }
            // check edge va-vb in this face
            if ((va == fa || va == fb || va == fc)
                    && (vb == fa || vb == fb || vb == fc)) {
                return f;
            }
        }
        // faceCount acts as a sentinel that indexes the extra, always-false slot of facing.
        return (short) this.faceCount;
    }

    public void computeFaceVisibility() {
        // facing and sortKeys are allocated on the first call only and reused after that.
        if (this.facing == null) {
            this.facing = new boolean[this.faceCount + 1];
            this.sortKeys = new long[this.faceCount];
        }

        this.visibleFaceCount = 0;
        int vertA, vertB, vertC;
        for (int faceIndex = 0; faceIndex < this.faceCount; faceIndex++) {
            vertA = this.mesh.faceA[faceIndex];
            vertB = this.mesh.faceB[faceIndex];
            vertC = this.mesh.faceC[faceIndex];
            if (vertA < 0) {
                vertA = -vertA;
            }
            if (vertB < 0) {
                vertB = -vertB;
            }
            if (vertC < 0) {
                vertC = -vertC;
            }
            // back-face culling by the sign of the screen-space cross product
            if (!(((this.screenX[vertA] - this.screenX[vertB])
                    * (this.screenY[vertC] - this.screenY[vertB]) - (this.screenY[vertA] - this.screenY[vertB])
                    * (this.screenX[vertC] - this.screenX[vertB])) >= 0)) {
                // A negative cross product of A-B and C-B marks the face hidden and gives it no
                // sort key; a zero-area face counts as facing.
                this.facing[faceIndex] = false;
                continue;
            }

            this.facing[faceIndex] = true;
            // The average truncates toward zero. After the shift its low 16 bits are zero, so
            // OR-ing in the face index keeps both values recoverable. Example: depth -5 and face 3
            // give -327677, and & 0xFFFF returns 3. Sorting therefore orders faces by depth, then
            // by face index.
            long avgDepth = (this.depth[vertA] + this.depth[vertB] + this.depth[vertC]) / 3;
            this.sortKeys[this.visibleFaceCount++] = (avgDepth << 16) | faceIndex;
        }
    }

    public Frame renderToImage() {
        // Projecting around 0,0 leaves placement to createBackBuffer, which moves every vertex
        // into the image.
        this.projectVertices(0, 0);

        // shifts the screen coordinates to the image origin
        Image image = this.createBackBuffer();
        Graphics gfx = image.getGraphics();

        this.drawMesh(gfx);
        return new Frame(image, this);
    }

    public Frame renderTextured(short[] texture) {
        // project the vertices as before
        this.projectVertices(0, 0);

        // Moves the vertices so they start at 0,0 and returns the inclusive width and height that
        // size the pixel buffer.
        int[] dimensions = this.normalizeBounds();
        int width = dimensions[0];
        int height = dimensions[1];
        short[] buffer = new short[width * height];

        this.rasterize(buffer, width, height, texture);
        byte[] rawData = BaseCanvas.encodeImage(buffer, width, height);
        // Dropping the reference and requesting collection lets the pixel array be reclaimed
        // before the decoded Image is allocated.
        buffer = null;
        System.gc();
        Image textured = Image.createImage(rawData, 0, rawData.length);

        return new Frame(textured, this);
    }

    /**
     * Finds the screen bounding box, translates every vertex so the box's top-left becomes 0,0,
     * and gets a colour-0 image of that size from the surface. Sizes are inclusive: x from -3 to 4
     * gives width 8, and the shifted x runs from 0 to 7.
     */
    private Image createBackBuffer() {
        int maxX = -2147483647;
        int minX = Integer.MAX_VALUE;
        int maxY = -2147483647;
        int minY = Integer.MAX_VALUE;

        for (int vertexIndex = this.vertexCount - 1; vertexIndex >= 0; vertexIndex--) {
            if (this.screenX[vertexIndex] < minX) {
                minX = this.screenX[vertexIndex];
            }
            if (this.screenX[vertexIndex] > maxX) {
                maxX = this.screenX[vertexIndex];
            }
            if (this.screenY[vertexIndex] < minY) {
                minY = this.screenY[vertexIndex];
            }
            if (this.screenY[vertexIndex] > maxY) {
                maxY = this.screenY[vertexIndex];
            }
        }

        for (int vertexIndex = this.vertexCount - 1; vertexIndex >= 0; vertexIndex--) {
            this.screenX[vertexIndex] -= minX;
            this.screenY[vertexIndex] -= minY;
        }

        return this.surface.createSolidImage(
                maxX - minX + 1, maxY - minY + 1, 0);
    }

    /**
     * Runs the same bounds pass as createBackBuffer but returns {width, height} instead of
     * creating an image.
     */
    private int[] normalizeBounds() {
        int maxX = -2147483647;
        int minX = Integer.MAX_VALUE;
        int maxY = -2147483647;
        int minY = Integer.MAX_VALUE;

        for (int vertexIndex = this.vertexCount - 1; vertexIndex >= 0; vertexIndex--) {
            if (this.screenX[vertexIndex] < minX) {
                minX = this.screenX[vertexIndex];
            }
            if (this.screenX[vertexIndex] > maxX) {
                maxX = this.screenX[vertexIndex];
            }
            if (this.screenY[vertexIndex] < minY) {
                minY = this.screenY[vertexIndex];
            }
            if (this.screenY[vertexIndex] > maxY) {
                maxY = this.screenY[vertexIndex];
            }
        }

        for (int vertexIndex = this.vertexCount - 1; vertexIndex >= 0; vertexIndex--) {
            this.screenX[vertexIndex] -= minX;
            this.screenY[vertexIndex] -= minY;
        }

        return new int[]{maxX - minX + 1, maxY - minY + 1};
    }

    public void drawMesh(Graphics g) {
        // Adjacency is built only on the first draw and reused on every later one.
        if (this.edgeAB == null) {
            this.computeEdges();
        }
        g.setColor(this.lineColor);
        this.computeFaceVisibility();

        // The keys are sorted ascending, so the loop below starts at the largest key.
        this.sortFaces(this.sortKeys, this.visibleFaceCount);

        // These static counters are shared by all renderers and advance once per drawMesh:
        // slotIndex cycles 0 to 15, frameIndex 0 to 255.
        slotIndex++;
        if (slotIndex >= 16) {
            slotIndex = 0;
        }
        frameIndex++;
        if (frameIndex > 255) {
            frameIndex = 0;
        }

        for (int i = this.visibleFaceCount - 1; i >= 0; i--) {
            int face = (int) (this.sortKeys[i] & 0xFFFF);
            int vertA = this.mesh.faceA[face];
            int vertB = this.mesh.faceB[face];
            int vertC = this.mesh.faceC[face];
            if (vertA < 0) {
                vertA = -vertA;
            }
            if (vertB < 0) {
                vertB = -vertB;
            }
            if (vertC < 0) {
                vertC = -vertC;
            }
            int xA = this.screenX[vertA];
            int xB = this.screenX[vertB];
            int xC = this.screenX[vertC];
            int pointY2 = this.screenY[vertA];
            int pointY3 = this.screenY[vertB];
            int pointY4 = this.screenY[vertC];
            // faceColorIndex maps each face to an entry in faceColors; without that table every
            // face gets fallbackColor.
            if (this.mesh.faceColors != null) {
                this.surface.fillTriangle(
                        g,
                        xA,
                        pointY2,
                        xB,
                        pointY3,
                        xC,
                        pointY4,
                        this.mesh.faceColors[this.mesh.faceColorIndex[face]]);
            } else {
                this.surface.fillTriangle(
                        g,
                        xA,
                        pointY2,
                        xB,
                        pointY3,
                        xC,
                        pointY4,
                        this.fallbackColor);
            }
            // outline edges whose neighbor face is not visible
            if (!this.facing[this.edgeAB[face]]) {
                // A neighbour index of faceCount hits the unset slot of facing, so open edges are
                // always outlined. Edges shared by two facing faces are skipped, leaving
                // silhouettes and borders. Each outline is drawn after its fill, so later faces
                // can cover it.
                g.drawLine(xA, pointY2, xB, pointY3);
            }
            if (!this.facing[this.edgeBC[face]]) {
                g.drawLine(xB, pointY3, xC, pointY4);
            }
            if (!this.facing[this.edgeCA[face]]) {
                g.drawLine(xC, pointY4, xA, pointY2);
            }
        }
    }

    /**
     * Uses the same visibility and sort as drawMesh but needs no adjacency. The mesh must provide
     * uvA, uvB, uvC and both texture tables, and TexturedTriangleRenderer writes each face's
     * pixels.
     */
    public void rasterize(short[] colors, int width, int height, short[] texture) {
        this.computeFaceVisibility();
        this.sortFaces(this.sortKeys, this.visibleFaceCount);

        for (int i = this.visibleFaceCount - 1; i >= 0; i--) {
            int face = (int) (this.sortKeys[i] & 0xFFFF);
            int vertA = this.mesh.faceA[face];
            int vertB = this.mesh.faceB[face];
            int vertC = this.mesh.faceC[face];
            if (vertA < 0) {
                vertA = -vertA;
            }
            if (vertB < 0) {
                vertB = -vertB;
            }
            if (vertC < 0) {
                vertC = -vertC;
            }
            int xA = this.screenX[vertA];
            int xB = this.screenX[vertB];
            int xC = this.screenX[vertC];
            int pointY2 = this.screenY[vertA];
            int pointY3 = this.screenY[vertB];
            int pointY4 = this.screenY[vertC];

            int uvIndexA = this.mesh.uvA[face];
            int uvIndexB = this.mesh.uvB[face];
            int uvIndexC = this.mesh.uvC[face];

            // Table bytes are read unsigned, from 0 to 255, so 200 becomes 200 << 14 = 3276800.
            byte[] uMap = this.mesh.textureTableA;
            byte[] vMap = this.mesh.textureTableB;
            // texture coordinates in 14-bit fixed point
            int u1 = (uMap[uvIndexA] & 0xFF) << 14;
            int u2 = (uMap[uvIndexB] & 0xFF) << 14;
            int u3 = (uMap[uvIndexC] & 0xFF) << 14;
            int v1 = (vMap[uvIndexA] & 0xFF) << 14;
            int v2 = (vMap[uvIndexB] & 0xFF) << 14;
            int v3 = (vMap[uvIndexC] & 0xFF) << 14;

            TexturedTriangleRenderer.rasterizeTriangle(colors, // target pixels
                    width, height, // target size
                    texture, // texture
                    xA, pointY2, // a
                    xB, pointY3, // b
                    xC, pointY4, // c
                    u1, v1, // texture a
                    u2, v2, // texture b
                    u3, v3);// texture c
        }

    }

    /**
     * Rotates the transform about the vertical axis by the given angle.
     *
     * @param alpha rotation angle
     */
    public void rotate(int alpha) {
        // Pre-multiplies the current transform by a rotation that mixes rows 0 and 2 and leaves
        // row 1 and spinY untouched. Repeated calls therefore accumulate, while angle records only
        // the last argument. The >>12 treats FixedMath results as 12-bit values. Example from the
        // identity with cosine 0 and sine 4096: M00 becomes 0, M02 4096, M20 -4096 and M22 0.
        this.angle = alpha;
        int cosAlpha = FixedMath.cos(alpha);
        int sinAlpha = FixedMath.sin(alpha);

        int a = this.rotationM00;
        int b = this.rotationM01;
        int c = this.rotationM02;
        int d = this.spinX;
        int i = this.rotationM20;
        int j = this.rotationM21;
        int k = this.rotationM22;
        int l = this.spinZ;

        this.rotationM00 = (int) ((long) a * cosAlpha + i * sinAlpha >> 12);
        this.rotationM01 = (int) ((long) b * cosAlpha + j * sinAlpha >> 12);
        this.rotationM02 = (int) ((long) c * cosAlpha + k * sinAlpha >> 12);
        this.spinX = (int) ((long) d * cosAlpha + l * sinAlpha >> 12);

        this.rotationM20 = (int) ((long) i * cosAlpha - a * sinAlpha >> 12);
        this.rotationM21 = (int) ((long) j * cosAlpha - b * sinAlpha >> 12);
        this.rotationM22 = (int) ((long) k * cosAlpha - c * sinAlpha >> 12);
        this.spinZ = (int) ((long) l * cosAlpha - d * sinAlpha >> 12);
    }

    /**
     * Also called by setMesh, so a new mesh starts unrotated; angle is left unchanged.
     */
    public void resetTransform() {
        // identity, 0x1000 is 1.0 in 12-bit fixed point
        this.spinX = 0;
        this.rotationM00 = 0x1000;
        this.rotationM01 = 0;
        this.rotationM02 = 0;

        this.spinY = 0;
        this.rotationM10 = 0;
        this.rotationM11 = 0x1000;
        this.rotationM12 = 0;

        this.spinZ = 0;
        this.rotationM20 = 0;
        this.rotationM21 = 0;
        this.rotationM22 = 0x1000;
    }


    // partial quicksort, small ranges are left for the insertion sort
    public void quickSort(long[] array, int lo0, int hi0) {
        // Ranges of five or fewer elements return unsorted, and the insertion sort in sortFaces
        // finishes them.
        if (hi0 - lo0 > 4) {
            int q, i, j;
            // Median of three puts the smallest of lo0, q and hi0 at lo0 and the largest at hi0.
            // These values act as sentinels that stop the ++i and --j scans from leaving the
            // range.
            q = (hi0 + lo0) / 2;
            if (array[lo0] > array[q]) {
                swap(array, lo0, q);
            }
            if (array[lo0] > array[hi0]) {
                swap(array, lo0, hi0);
            }
            if (array[q] > array[hi0]) {
                swap(array, q, hi0);
            }
            i = lo0;
            j = hi0 - 1;
            // The pivot is parked at hi0 - 1 and swapped back to position i after partitioning,
            // which splits the work into lo0..j and i+1..hi0.
            swap(array, q, j);
            long pivot = array[j];
            while (true) {
                while (array[++i] < pivot);
                while (array[--j] > pivot);
                if (j >= i) {
                    swap(array, i, j);
                } else {
                    break;
                }
            }
            swap(array, i, hi0 - 1);
            quickSort(array, lo0, j);
            quickSort(array, i + 1, hi0);
        }
    }

    public void swap(long[] array, int a, int b) {
        long x = array[a];
        array[a] = array[b];
        array[b] = x;
    }

    /**
     * A straight insertion pass over the nearly sorted output of quickSort; equal keys keep their
     * order.
     */
    public void insertionSort(long[] a, int lo0, int hi0) {
        int i, j;
        for (i = lo0 + 1; i <= hi0; i++) {
            long tmp = a[i];
            for (j = i; j > lo0 && a[j - 1] > tmp; j--)
                a[j] = a[j - 1];
            a[j] = tmp;
        }
    }

    /**
     * With count 0 both sorts get hi0 = -1 and do nothing; the result is ascending by key.
     */
    public void sortFaces(long[] faces, int count) {
        quickSort(faces, 0, count - 1);
        insertionSort(faces, 0, count - 1);
    }

}

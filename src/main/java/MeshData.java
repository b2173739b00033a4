/**
 * Holds a mesh in parallel arrays: byte vertex coordinates, three vertex indices per face, face
 * colours, extents and texture lookup tables.
 */
public abstract class MeshData {

    public byte[] vertexX;
    public byte[] vertexY;
    public byte[] vertexZ;
    public short[] faceA;
    public short[] faceB;
    public short[] faceC;
    public int[] faceColors;
    public byte[] faceColorIndex;
    public int extentX;
    public int extentY;
    public int extentZ;
    public short[] uvA;
    public short[] uvB;
    public short[] uvC;
    public byte[] textureTableA;
    public byte[] textureTableB;
}

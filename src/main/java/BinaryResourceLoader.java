/**
 * Builds mesh data by reading one binary resource in a fixed order through a shared read cursor:
 * three short arrays into faceA/B/C, three byte arrays into vertexX/Y/Z, three short arrays into
 * uvA/B/C, then two byte arrays into textureTableA/B. The extents are not read from the resource;
 * they are copied from the static defaults.
 */
public class BinaryResourceLoader extends MeshData {

    /**
     * Read cursor into the resource bytes; each helper advances it past what it consumed, so the
     * order of calls in the constructor is the only thing that defines the layout.
     */
    private int position;
    public static int defaultExtentX = 100;
    public static int defaultExtentY = 79;
    public static int defaultExtentZ = 254;

    public BinaryResourceLoader(BaseCanvas canvas) {
        byte[] resourceData = canvas.loadResource("/camaro.bin", null);
        this.position = 0;
        this.faceA = readShortArray(resourceData);
        this.faceB = readShortArray(resourceData);
        this.faceC = readShortArray(resourceData);

        this.vertexX = readByteArray(resourceData);
        this.vertexY = readByteArray(resourceData);
        this.vertexZ = readByteArray(resourceData);

        // The extents are taken from the mutable static fields at construction time, so changing
        // those fields affects only loaders built afterwards.
        this.extentX = defaultExtentX;
        this.extentY = defaultExtentY;
        this.extentZ = defaultExtentZ;

        this.uvA = readShortArray(resourceData);
        this.uvB = readShortArray(resourceData);
        this.uvC = readShortArray(resourceData);

        this.textureTableA = readByteArray(resourceData);
        this.textureTableB = readByteArray(resourceData);
    }

    // Each array is prefixed with a big-endian 16-bit element count.
    private short[] readShortArray(byte[] resourceData) {
        // For example, a prefix of 0x00 0x03 creates three elements, each built from two
        // big-endian bytes, and consumes 8 bytes in total.
        short arrayLength = (short)(((resourceData[position++] & 0xFF) << 8) + (resourceData[position++] & 0xFF));
        short[] arr = new short[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            arr[i] = (short)(((resourceData[position++] & 0xFF) << 8) + (resourceData[position++] & 0xFF));
        }
        return arr;
    }

    private byte[] readByteArray(byte[] resourceData) {
        // This uses the same 16-bit count prefix as readShortArray, but each element is one signed
        // byte, so a count of 3 consumes 5 bytes.
        short arrayLength = (short)(((resourceData[position++] & 0xFF) << 8) + (resourceData[position++] & 0xFF));
        byte[] arr = new byte[arrayLength];
        for (int i = 0; i < arrayLength; i++) {
            arr[i] = resourceData[position++];
        }
        return arr;
    }
}

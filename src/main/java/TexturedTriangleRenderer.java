/**
 * Rasterizes a single triangle into a short[] framebuffer, sampling texels
 * from a 64x64 texture with affine interpolation of 16.16 fixed-point
 * texture coordinates. Edges are stepped with integer-only error diffusion.
 */
public class TexturedTriangleRenderer {

    /**
     * Screen coordinates are whole pixels and the vertices may arrive in either winding. Each
     * texture coordinate wraps every 64 texels because only bits 16 to 21 reach the texel index.
     */
    public static final void rasterizeTriangle(short[] framebuffer, int framebufferWidth, int framebufferHeight, short[] texture, int x0, int y0, int x1, int y1, int x2, int y2, int textureX0, int textureY0, int textureX1, int textureY1, int textureX2, int textureY2) {
        int xl;

        // This value is twice the signed area. When it is negative, vertices 0 and 1 are swapped
        // with their texture coordinates so that every later step sees one winding.
        int i = (x0 - x2)*(y2 - y1) - (y2 - y0)*(x1 - x2);
        if (i < 0) {
            xl = x0;
            x0 = x1;
            x1 = xl;

            xl = y0;
            y0 = y1;
            y1 = xl;

            xl = textureX0;
            textureX0 = textureX1;
            textureX1 = xl;

            xl = textureY0;
            textureY0 = textureY1;
            textureY1 = xl;
        }

        // This branch and the next one rotate the vertices cyclically, which keeps the winding, so
        // that vertex 0 has the smallest y. Here vertex 2 is topmost.
        if (y2 <= y0 && y1 > y2) {
            xl = x0;
            x0 = x2;
            x2 = x1;
            x1 = xl;

            xl = y0;
            y0 = y2;
            y2 = y1;
            y1 = xl;

            xl = textureX0;
            textureX0 = textureX2;
            textureX2 = textureX1;
            textureX1 = xl;

            xl = textureY0;
            textureY0 = textureY2;
            textureY2 = textureY1;
            textureY1 = xl;
        } else if (y1 < y0) {
            xl = x0;
            x0 = x1;
            x1 = x2;
            x2 = xl;

            xl = y0;
            y0 = y1;
            y1 = y2;
            y2 = xl;

            xl = textureX0;
            textureX0 = textureX1;
            textureX1 = textureX2;
            textureX2 = xl;

            xl = textureY0;
            textureY0 = textureY1;
            textureY1 = textureY2;
            textureY2 = xl;
        }

        // LWto is the row where the first edge ends, at the higher of the other two vertices, and
        // LHto is the bottom row.
        int LWto = (y1 < y2) ? y1 : y2;
        int LHto = (y1 < y2) ? y2 : y1;
        // The flag values mean: 0 when the top is flat, so the io edge is replaced at once; 1 when
        // the bottom is flat, so drawing stops at LWto; 2 when vertex 1 comes first, so io
        // switches to 1->2; 3 when vertex 2 comes first, so ir switches to 2->1.
        int flag = (y0 == y1) ? 0 : ((y1 == y2) ? 1 : ((y1 < y2) ? 2 : 3));

        int yio = y0;
        int xio = x0;
        int dxio = x1 - x0;
        // A zero-height edge gets a divisor of 1. Flags 0 and 3 then replace that edge on the
        // first row, before its step is ever used.
        int zxio = (y1 - y0 == 0) ? 1 : y1 - y0;
        int wxio = 2*zxio;
        int vxio = 0;
        // The x step is split into a whole part plus a remainder that the error term diffuses. For
        // example, dx 7 over 3 rows gives uxio 2 and rxio 2, so x runs 2, 5, 7. For dx -7, uxio is
        // -2 and sxio is -1.
        int uxio = dxio/zxio;
        int sxio = (dxio < 0) ? -1 : 1;
        int rxio = 2*sxio*(dxio - uxio*zxio);

        int xir = x0;
        int dxir = x2 - x0;
        int zxir = (y2 - y0 == 0) ? 1 : y2 - y0;
        int wxir = 2*zxir;
        int vxir = 0;
        int uxir = dxir/zxir;
        int sxir = (dxir < 0) ? -1 : 1;
        int rxir = 2*sxir*(dxir - uxir*zxir);

        int texioX = textureX0;
        // The texture deltas are truncated by integer division, and their remainder is not
        // diffused.
        int dtexioX = (textureX1 - textureX0)/zxio;
        int texioY = textureY0;
        int dtexioY = (textureY1 - textureY0)/zxio;

        int texirX = textureX0;
        int dtexirX = (textureX2 - textureX0)/zxir;
        int texirY = textureY0;
        int dtexirY = (textureY2 - textureY0)/zxir;

        while (true) {
            if (yio >= LWto) {
                if (flag == 1) {
                    return;
                } else if (flag == 3) {
                    xir = x2;
                    dxir = x1 - x2;
                    zxir = (y1 - y2 == 0) ? 1 : y1 - y2;
                    wxir = 2*zxir;
                    vxir = 0;
                    uxir = dxir/zxir;
                    sxir = (dxir < 0) ? -1 : 1;
                    rxir = 2*sxir*(dxir - uxir*zxir);

                    texirX = textureX2;
                    dtexirX = (textureX1 - textureX2)/zxir;
                    texirY = textureY2;
                    dtexirY = (textureY1 - textureY2)/zxir;
                } else {
                    xio = x1;
                    dxio = x2 - x1;
                    zxio = (y2 - y1 == 0) ? 1 : y2 - y1;
                    wxio = 2*zxio;
                    vxio = 0;
                    uxio = dxio/zxio;
                    sxio = (dxio < 0) ? -1 : 1;
                    rxio = 2*sxio*(dxio - uxio*zxio);

                    texioX = textureX1;
                    dtexioX = (textureX2 - textureX1)/zxio;
                    texioY = textureY1;
                    dtexioY = (textureY2 - textureY1)/zxio;
                }

                LWto = LHto;
                flag = 1;
            }

            // Off-screen rows are skipped, but both edges still step forward, so clipping does not
            // shift the interpolation.
            if (yio >= 0 && yio < framebufferHeight) {
                int length = xir - xio;
                int texlX = texioX;
                int dtexlX = (texirX - texlX)/((length == 0) ? 1 : length);
                int texlY = texioY;
                int dtexlY = (texirY - texlY)/((length == 0) ? 1 : length);

                int i_ = yio*framebufferWidth + xio;

                // On the left, -xio pixels are skipped while the texture advances by the same
                // count. For example, xio -5 with length 20 draws 15 pixels from column 0.
                if (xio < 0) {
                    length += xio;
                    i_ -= xio;
                    texlX -= xio*dtexlX;
                    texlY -= xio*dtexlY;
                }
                if (xir > framebufferWidth) {
                    length -= xir - framebufferWidth;
                }

                while (--length >= 0) {
                    // Index = u + 64*v, taken from each coordinate's integer part masked to 0..63,
                    // so the texture needs at least 4096 entries.
                    short pixel = texture[(texlX >> 16 & 63) + ((texlY >> 16 & 63) << 6)];
                    framebuffer[i_++] = pixel;
                    texlX += dtexlX;
                    texlY += dtexlY;
                }
            }

            ++yio;
            texioX += dtexioX;
            texioY += dtexioY;
            texirX += dtexirX;
            texirY += dtexirY;

            // This is the same carry as in the example above: when the error passes zxio, x gains
            // one extra sxio and the error drops by wxio.
            xio += uxio;
            vxio += rxio;
            if (vxio > zxio) {
                xio += sxio;
                vxio -= wxio;
            }

            xir += uxir;
            vxir += rxir;
            if (vxir > zxir) {
                xir += sxir;
                vxir -= wxir;
            }
        }
    }
}

package com.boragame.utils.j2me;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The image archive: image N of the file holding the archive (for example "/all"). The file is
 * a count, then for each image its byte length and its PNG data.
 */
public class ResourceArchive {
    /**
     * The path is passed to getResourceAsStream as given, so it is resolved against this class's
     * package unless it starts with "/".
     */
    private final String name;
    private byte[][] imageData;

    public ResourceArchive(String name, boolean flag) {
        this.name = name;
    }

    /** Reads the whole archive; images are made from it on request. */
    public void open() throws Exception {
        // The stream is closed in the finally block even if a length or image runs short.
        // readFully throws rather than keeping a partial image.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        try {
            imageData = new byte[in.readInt()][];
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = new byte[in.readInt()];
                in.readFully(imageData[i]);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Valid only between open and release. The id counts from 0 in file order.
     */
    public Image loadImage(int id) throws Exception {
        return Image.createImage(imageData[id], 0, imageData[id].length);
    }

    public void release() {
        imageData = null;
    }
}

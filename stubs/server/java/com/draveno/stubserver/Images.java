// A stand-in for the app's REST server (image part), written for this project's tests and start.
// It keeps uploaded photos and avatars in memory as JPEG files in five sizes, served at
// /images/<dir>/<name>_<t|s|m|n|l>.jpg; the URL handed to the client is the _t. one, from which
// the client derives the other sizes by replacing the marker.
package com.draveno.stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

class Images
{
  private static final String[] SIZES = {"t", "s", "m", "n", "l"};
  private static final int[] PIXELS = {64, 100, 320, 480, 800};
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();

  /** Stores the image in every size and returns the path of its _t. variant, or null when the bytes are no image. */
  String put(String dir, String name, byte[] data) throws IOException
  {
    BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
    if (source == null) {
      return null;
    }
    String path = "/images/" + dir + "/" + name + "_";
    for (int k = 0; k < SIZES.length; k++) {
      double scale = Math.min(1.0, PIXELS[k] / (double) Math.max(source.getWidth(), source.getHeight()));
      int w = Math.max(1, (int) Math.round(source.getWidth() * scale)), h = Math.max(1, (int) Math.round(source.getHeight() * scale));
      BufferedImage sized = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = sized.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(source, 0, 0, w, h, java.awt.Color.WHITE, null);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(sized, "jpg", out);
      files.put(path + SIZES[k] + ".jpg", out.toByteArray());
    }
    return path + "t.jpg";
  }

  byte[] get(String path)
  {
    return files.get(path);
  }
}

/*
 * Turns images into ImageContainer objects that hold encoded image bytes, the original width and
 * height, and a small icon. loadContainer decodes a file with ImageIO, or, when fromFile is false,
 * builds a container from the name alone. A decoded image goes to createContainer, which encodes
 * it within a byte budget and also encodes a downscaled icon. Encoding runs through encodeImage,
 * and scaling runs through scaleImage, which chains resampleImage steps. Encoding failures come
 * back as null, while checked exceptions from reading the file escape unchecked.
 */
package de.obviza.v2.model.media;

import de.obviza.util.io.IoUtils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageContainerFactory {

  private static final Logger logger = LoggerFactory.getLogger(ImageContainerFactory.class);
  /**
   * Byte budget for the main encoded image: 3 * 1024 * 1024 = 3,145,728 bytes.
   */
  private static final int maxImageBytes = 3 * 1024 * 1024;

  private ImageContainerFactory() {}

  /**
   * SneakyThrows lets an IOException from ImageIO.read propagate without being declared.
   */
  @SneakyThrows
  public static ImageContainer loadContainer(String filename, boolean fromFile) {
    if (fromFile) {
      File imageFile = new File(filename);
      // A missing file returns null, and so does a file ImageIO cannot decode.
      if (!imageFile.exists()) {
        return null;
      }
      BufferedImage image = ImageIO.read(imageFile);
      if (image == null) {
        return null;
      }
      String fileType = FilenameUtils.getExtension(filename);
      // A name with no extension is encoded with the jpg writer.
      if ("".equals(fileType)) {
        fileType = "jpg";
      }
      return createContainer(image, fileType);
    }
    // On this path nothing is read or decoded, and the container is built from the string as
    // given.
    return new ImageContainer(filename);
  }

  public static ImageContainer loadContainer(String filename) {
    return loadContainer(filename, true);
  }

  public static ImageContainer createContainer(BufferedImage image, String fileType) {
    ImageContainer ic = null;
    // An image with zero width or height yields null.
    if (image.getWidth() > 0 && image.getHeight() > 0) {
      int origWidth = image.getWidth();
      int origHeight = image.getHeight();
      byte[] imageData = encodeWithinLimit(image, fileType);
      // Icon factor is 250 over the larger of the width and half the height. For 1000x800 that is
      // 250/max(1000,400) = 0.25. For 200x100 it is 1.25, which scaleImage returns unscaled.
      byte[] icon = encodeImage(scaleImage(image, 250.0/Math.max(
              image.getWidth(), image.getHeight() / 2)),
              fileType);
      ic = new ImageContainer(imageData, origWidth, origHeight, icon);
    }
    return ic;
  }

  /**
   * Encodes once and re-encodes a single time if the result is over budget. For example, 6,291,456
   * bytes gives a factor of 0.5, which scales each side by half.
   */
  private static byte[] encodeWithinLimit(BufferedImage image, String fileType) {
    byte[] imageData = encodeImage(image, fileType);
    if (imageData != null && imageData.length > maxImageBytes) {
      double scaleImage = (double) maxImageBytes / imageData.length;
      imageData = encodeImage(scaleImage(image, scaleImage), fileType);

    }
    return imageData;
  }

  private static byte[] encodeImage(BufferedImage image, String fileType) {
    if (image == null) {
      return null;
    }
    // If no writer exists for the format name, the method falls through and returns null.
    Iterator<ImageWriter> i = ImageIO.getImageWritersByFormatName(fileType);
    if (i.hasNext()) {
      ImageWriter writer = i.next();
      ImageOutputStream ios = null;
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ios = ImageIO.createImageOutputStream(baos);
        writer.setOutput(ios);
        // Explicit compression mode is required before a quality of 0.8 can take effect.
        ImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality((float) 0.80);
        writer.write(null, new IIOImage(image, null, null), param);
        ios.flush();
        writer.dispose();
        ios.close();
        // Clearing ios marks success, so the finally block does not dispose and close a second
        // time.
        ios = null;
        return baos.toByteArray();
      } catch (IOException ie) {
        logger.error("Couldn't write Image IOException", ie);
        return null;
      } finally {
        if (ios != null) {
          writer.dispose();
          IoUtils.closeQuietly(ios);
        }
      }
    }
    return null;
  }

  // Halves repeatedly while the factor is below 0.5, then applies the remainder.
  private static BufferedImage scaleImage(BufferedImage image, double scaleFactor) {
    // For factors at or above about 1, the same instance is returned without a copy.
    if (scaleFactor >= 0.9999f) {
      return image;
    }
    double f = scaleFactor;
    // Trace for 0.2: halve to get 0.4, halve again to get 0.8, then one resample at 0.8, giving a
    // total of 0.25 * 0.8 = 0.2.
    while (f < 0.5) {
      image = resampleImage(image, 0.5);
      f = f * 2.0;
    }
    return resampleImage(image, f);
  }

  private static BufferedImage resampleImage(BufferedImage image, double f) {
    RenderingHints rh = new RenderingHints(null);
    rh.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    // Target size is truncated by the int cast, and TYPE_INT_RGB drops any alpha channel.
    BufferedImage sampledImage =
        new BufferedImage(
            (int) (image.getWidth() * f), (int) (image.getHeight() * f), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = sampledImage.createGraphics();
    g.drawImage(image, null, null);
    // The scale transform maps the source onto the smaller canvas, drawn with the bicubic
    // interpolation hint.
    AffineTransform at = AffineTransform.getScaleInstance(f, f);
    g.setRenderingHints(rh);
    g.drawRenderedImage(image, at);
    g.dispose();
    return sampledImage;
  }
}

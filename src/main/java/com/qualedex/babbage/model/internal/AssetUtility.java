package com.qualedex.babbage.model.internal;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal class needed to expose a Java-style API for app lifecycle; it isn't intended for use by
 * application developers.
 */
public class AssetUtility {
  
  /** The application context */
  public static Context appContext = null;
  
  /**
   * Used from native code, which can't access assets through a Context. Copies the asset to a
   * uniquely named temporary file (deleted at exit) and returns its path.
   * 
   * @param assetPath
   *          path of the asset to copy.
   * @return the path of the temporary copy, or an empty string on error.
   */
  public static String getPathToTemporaryCopyOfAssetFile(final String assetPath) {
    InputStream in = null;
    OutputStream out = null;
    try {
      // make sure app context is available
      if (AssetUtility.appContext == null) throw new RuntimeException(
        "AssetUtility.appContext must be initialized prior to calling getPathToTemporaryCopyOfAssetFile.");
      
      // read file
      in = AssetUtility.appContext.getAssets().open(assetPath);
      // The prefix is the path before the last dot and the suffix is the text after it, without
      // the dot. For example, "data.json" gives prefix "data" and suffix "json". A path with no
      // dot, or a prefix shorter than three characters, fails below like an I/O error.
      final File outFile = File.createTempFile(assetPath.substring(0, assetPath.lastIndexOf(".")), assetPath.substring(assetPath.lastIndexOf(
        ".") + 1));
      // The copy is removed only when the VM exits normally. Until then, each call leaves another
      // temporary file.
      outFile.deleteOnExit();
      out = new FileOutputStream(outFile);
      
      // copy file
      byte[] buffer = new byte[1024];
      int read;
      // Copies in 1024-byte chunks until read reports no more bytes.
      while ((read = in.read(buffer)) > 0)
        out.write(buffer, 0, read);
      
      // close streams
      out.close();
      in.close();
      
      // return path as string
      return outFile.getCanonicalPath();
      
    } catch (FileNotFoundException fileNotFoundException) {
      fileNotFoundException.printStackTrace();
    } catch (IOException ioException) {
      ioException.printStackTrace();
    } catch (IndexOutOfBoundsException | IllegalArgumentException nameException) {
      nameException.printStackTrace();
    } finally {
      // The streams are closed on every path, a failure's included. Closing one twice does
      // nothing, and errors while closing are ignored.
      try {
        if (out != null) out.close();
      } catch (IOException e) {
        // ignore
      }
      try {
        if (in != null) in.close();
      } catch (IOException e) {
        // ignore
      }
    }
    
    // An empty string is the failure signal for the native caller. Any I/O or name error ends up
    // here.
    return ""; // if error
  }
  
}

package melvotra.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Utils for converting between local file system paths and UNC paths.
 */
public class UncUtil {

  /**
   * Check if a specified path is a shared directory.
   * @return true if <tt>path</tt> is shared on network, otherwise false
   */
  public static boolean isShared(String path) throws IOException {
    return isShared(path, buildSharedMap());
  }

  /**
   * Check if a specified path is a shared directory.
   * @param sharedDirs Directories shared on local system and their network equivalents.
   * @return true if <tt>path</tt> is shared on network, otherwise false
   */
  public static boolean isShared(String path, Map<String, String> sharedDirs) {
    // A bare drive such as "Z:" is tested as "Z:\". A local key matches when the path starts with
    // it, case-sensitively, up to a backslash.
    if ( !path.contains("\\") ) {
      // It's probably a drive letter.
      path += "\\";
    }

    for (String dir : sharedDirs.keySet()) {
      if ( isUnder(path, dir) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if a specified path is shared as an administrative directory.
   * @return true if a file system path is shared using one of the pre-defined administrative shares
   */
  public static boolean isInAdminShare(String path) throws IOException {
    return isInAdminShare(path, buildSharedMap());
  }

  /**
   * Check if a specified path is shared as an administrative directory.
   * @param sharedDirs Directories shared on local system and their network equivalents.
   * @return true if a file system path is shared using one of the pre-defined administrative shares
   */
  public static boolean isInAdminShare(String path, Map<String, String> sharedDirs) {
    List<String> sorted = new ArrayList<>(sharedDirs.keySet());
    // Longest key first, so the most specific matching share alone decides. With C: -> \\pc1\C$
    // and C:\Users -> \\pc1\Users, C:\Users\x gives false.
    Collections.sort(sorted, new LengthSorter());

    for (int i = 0; i < sorted.size(); i++) {
      String networkPath = sharedDirs.get(sorted.get(i));
      if ( isUnder(path, sorted.get(i)) ) {
        if ( networkPath.contains("$") ) {
          return true;
        } else {
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Convert a network share to a local file system path.
   */
  public static String convertToLocal(String path) throws IOException {
    return convertToLocal(path, buildSharedMap());
  }

  /**
   * Convert a network share to a local file system path.
   * @param sharedDirs Directories shared on local system and their network equivalents.
   */
  public static String convertToLocal(String path, Map<String, String> sharedDirs) {
    // Only paths beginning with two backslashes are converted. Null and local paths come back
    // unchanged.
    if ( path == null || !path.startsWith("\\\\") ) {
      return path;
    }

    String shortestResult = null;
    for (Map.Entry<String, String> entry : sharedDirs.entrySet()) {
      if ( isUnder(path, entry.getValue()) ) {
        String result = entry.getKey() + path.substring(entry.getValue().length());
        // Of all shares whose UNC prefixes the path, the shortest resulting local path wins. On
        // equal length, the entry met first in map iteration order is kept.
        if ( shortestResult == null || result.length() < shortestResult.length() ) {
          shortestResult = result;
        }
      }
    }

    if ( shortestResult != null ) {
      return shortestResult;
    } else {
      return path;
    }
  }



  /**
   * Convert a file system path to UNC (Universal Naming Convention).  UNC path is the network share that would point to the same physical location as <tt>path</tt>, or <tt>path</tt> if it is not shared.
   */
  public static String convertToUnc(String path) throws IOException {
    return convertToUnc(path, buildSharedMap());
  }

  /**
   * Convert a file system path to UNC (Universal Naming Convention).  UNC path is the network share that would point to the same physical location as <tt>path</tt>, or <tt>path</tt> if it is not shared.
   * @param sharedDirs Directories shared on local system and their network equivalents.
   */
  public static String convertToUnc(String path, Map<String, String> sharedDirs) {
    // A null path throws here. A bare drive such as "Z:" is tested as "Z:\".
    if ( !path.contains("\\") ) {
      // It's probably a drive letter.
      path += "\\";
    }

    List<String> sorted = new ArrayList<>(sharedDirs.keySet());
    Collections.sort(sorted, new LengthSorter());

    // First pass: avoid administrative shares.
    for (int i = 0; i < sorted.size(); i++) {
      String localDir = sorted.get(i);
      if ( isUnder(path, localDir) ) {
        String networkPath = sharedDirs.get(localDir);
        if ( networkPath.contains("$") ) {
          continue;
        }

        return networkPath + path.substring(localDir.length());
      }
    }

    // Second pass: permit administrative shares.
    for (int i = 0; i < sorted.size(); i++) {
      String localDir = sorted.get(i);
      if ( isUnder(path, localDir) ) {
        return sharedDirs.get(localDir) + path.substring(localDir.length());
      }
    }

    // Not shared.
    return path;
  }

  /**
   * Generate a map of local file system directories to their UNC equivalents.
   */
  public static Map<String, String> buildSharedMap() throws IOException {
    Map<String, String> ret = new HashMap<>();
    
    // Each query fails on its own: the error is printed and that query's entries are left out. The
    // result may be empty but is never null.
    try {
      StringBuffer oShares = new StringBuffer();
      // The process gets 10000 ms. Its error output goes straight to System.err.
      execBlocking(
        Arrays.asList(
          "powershell.exe",
          "-Command", 
          "\"& {get-WmiObject -class Win32_Share | select Path, Name | ConvertTo-Csv}\""
        ),
        oShares, System.err,
        10000
      );
      addMapEntriesFromCsv(ret, oShares.toString(), true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      StringBuffer oDrives = new StringBuffer();
      execBlocking(
        Arrays.asList(
          "powershell.exe",
          "-Command", 
          "\"& {get-WmiObject -class Win32_MappedLogicalDisk | select Name, ProviderName | ConvertTo-Csv}\""
        ),
        oDrives, System.err,
        10000
      );
      // This runs after the shares, so a mapped drive with the same key replaces the share entry.
      addMapEntriesFromCsv(ret, oDrives.toString(), false);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }
  
  /**
   * Run external process until it completes or reaches timeout.
   * @param command Command line to execute
   * @param out Output buffer
   * @param err Error buffer
   * @param timeoutMillis Maximum time to run process before it is destroyed
   */
  private static void execBlocking(List<String> command, Appendable out, Appendable err, int timeoutMillis) throws IOException, InterruptedException {
    System.out.printf("[UncUtil] Running external process: %s%n", command);
    long startMillis = System.currentTimeMillis();

    Process proc = new ProcessBuilder(command).start();
    proc.getOutputStream().close(); // Do not allow the process to block waiting on input if it expects it.
    
    // Both output streams are drained on their own threads while waiting, so a process that writes
    // more than the pipe buffer holds cannot stall until the timeout.
    Thread threadOut = new Thread(() -> consume(proc.getInputStream(), out));
    threadOut.start();
    Thread threadErr = new Thread(() -> consume(proc.getErrorStream(), err));
    threadErr.start();
    
    // A timeout is not reported to the caller. The process is killed and whatever output was read
    // so far is kept.
    if (!proc.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
      System.err.println("[UncUtil] process time out");
      proc.destroyForcibly();
    }
    
    // Interrupting does not stop a blocked readLine. The joins return once the streams reach their
    // end, which follows normal exit or the forced kill.
    threadOut.interrupt();
    threadErr.interrupt();
    threadOut.join();
    threadErr.join();
    
    System.out.printf("[UncUtil] Process completed in %.3f s%n", (System.currentTimeMillis() - startMillis) / 1000.0);
  }
  
  /** Fully consume an InputStream and copy to an Appendable (such as a StringBuffer), until the end of the stream. */
  private static void consume(InputStream is, Appendable out) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    try {
      for (String in = reader.readLine(); in != null; in = reader.readLine()) {
        // readLine strips the terminator, so each line is rejoined with the platform separator.
        // Bytes are decoded with the default charset.
        out.append(in).append(System.lineSeparator());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Parse the comma-separated output from PowerShell into key:value pairs for the map. */
  private static void addMapEntriesFromCsv(Map<String, String> map, String oCsv, boolean prependHost) throws IOException {
    if ( oCsv == null || oCsv.isEmpty() ) {
      return;
    }

    // The host name is looked up once per call even when prependHost is false. A lookup failure
    // throws out of the whole parse.
    String shortName = getHostname();
    
    boolean first = true;
    for (String line : oCsv.split("\\R")) { // Any line break.
      // Comment lines are skipped before the header check, so a leading "#" line is never taken as
      // the header.
      if ( line.startsWith("#") ) {
        // Skip comment lines.
        continue;
      }
      if ( first ) {
        // This is a headers row. Skip it.
        first = false;
        continue;
      }

      String[] parts = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"); // Comma followed by an even number of quotes, i.e. not inside quotes.
      // Rows that do not split into exactly two fields, including blank lines, are dropped.
      if ( parts.length != 2 ) {
        continue;
      }
      // Remove quotes.
      String drive = parts[0].replaceAll("^\"|\"$", "");
      String unc = parts[1].replaceAll("^\"|\"$", "");
      // A share at a drive root comes as C:\ and is keyed like a mapped drive, as C:.
      drive = drive.replaceAll("^([A-Za-z]:)\\\\$", "$1");
      if ( drive.isEmpty() || unc.isEmpty() ) {
        continue;
      }

      if ( prependHost ) {
        // Example: host "pc1" and second field "Data" give \\pc1\Data.
        unc = String.format("\\\\%s\\%s", shortName, unc);
      }

      map.put(drive, unc);
    }
  }
  
  /** Check if <tt>path</tt> is <tt>dir</tt> or lies under it, so that C:\Users2 is not under C:\Users. */
  private static boolean isUnder(String path, String dir) {
    return path.startsWith(dir) && ( path.length() == dir.length() || dir.endsWith("\\") || path.charAt(dir.length()) == '\\' );
  }

  private static String getHostname() throws IOException {
    return InetAddress.getLocalHost().getHostName();
  }

  /**
   * Sort strings from longest to shortest.
   */
  private static class LengthSorter implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
      if ( o1.equals(o2) ) {
        return 0;
      }

      if ( o1.length() < o2.length() ) {
        return 1;
      }

      return o1.length() > o2.length() ? -1 : 0;
    }

  }

  public static void main(String[] args) {
    // Each path is tried independently: an exception is printed and the loop goes on. Calls
    // without a map rerun both PowerShell queries every time.
    List<String> permutations = Arrays.asList(
      "C:\\Users\\someuser\\Desktop\\MyGreatStuff\\woot.text",
      "Y:\\multi_mesh.psm",
      "C:\\",
      "Z:",
      "C:\\Users\\otheruser\\Desktop\\case-26895\\untitled.psm",
      "\\\\fileserver.example\\my share with space\\untitled.psm",
      "Z:\\temp\\case-26895\\untitled.psm"
    );
    
    for (String path : permutations) {
      try {
        System.out.println("Test path: " + path);
        if ( isShared(path) ) {
          System.out.println("This folder is shared! Lucky you.");
        } else {
          System.out.println("This folder isn't shared.");
        }
        if ( isInAdminShare(path) ) {
          System.out.println("Oops. This requires admin access. Are you famous enough?");
        } else {
          System.out.println("This folder is shared with everyone; you're good to go!");
        }

        String unc = convertToUnc(path);
        if ( unc.equals(path) ) {
          System.out.println("The conversion didn't work. Boo.");
        } else {
          System.out.printf("Wowzers! You converted %s to UNC. It now says: %s%n", path, unc);
        }

        System.out.printf("convertToLocal(\"%s\") -> %s%n", path, convertToLocal(path));
        System.out.printf("convertToLocal(\"%s\") -> %s%n", convertToUnc(path), convertToLocal(convertToUnc(path)));

        Map<String, String> sharedDirs = buildSharedMap();
        System.out.printf("[cache] convertToLocal(\"%s\") -> %s%n", path, convertToLocal(path, sharedDirs));
        System.out.printf("[cache] convertToLocal(\"%s\") -> %s%n", convertToUnc(path, sharedDirs), convertToLocal(convertToUnc(path, sharedDirs)));

        System.out.println();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}

package melvotra.util.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import melvotra.util.UncUtil;

public class UncUtilTest extends TestCase {
  private final Map<String, String> shares = new HashMap<>();

  @Override
  protected void setUp() throws Exception {
    // Shares in the form buildSharedMap gives them: drive roots as "C:".
    shares.put("C:", "\\\\pc1\\C$");
    shares.put("C:\\Windows", "\\\\pc1\\ADMIN$");
    shares.put("C:\\Users", "\\\\pc1\\Users");
    shares.put("D:", "\\\\pc1\\Data");
    shares.put("D:\\Hidden", "\\\\pc1\\Hidden$");
    shares.put("Y:", "\\\\fs\\data");
    shares.put("X:", "\\\\fs\\data\\sub");
    shares.put("E:\\Pub", "\\\\pc1\\Pub");
  }

  public void testIsShared() {
    assertTrue(UncUtil.isShared("Y:", shares));
    assertTrue(UncUtil.isShared("C:\\Temp\\t", shares));
    assertFalse(UncUtil.isShared("E:\\Temp", shares));
    // A sibling folder whose name starts with a share's name is not in that share.
    assertFalse(UncUtil.isShared("E:\\Public", shares));
  }

  public void testIsInAdminShare() {
    // The most specific share decides.
    assertTrue(UncUtil.isInAdminShare("C:\\Temp", shares));
    assertFalse(UncUtil.isInAdminShare("C:\\Users\\x", shares));
    assertTrue(UncUtil.isInAdminShare("D:\\Hidden\\x", shares));
    assertTrue(UncUtil.isInAdminShare("C:\\UsersOld\\x", shares));
    // Many keys of equal length: every drive's administrative share and 21 folder shares.
    Map<String, String> many = new HashMap<>();
    for (char drive = 'A'; drive <= 'Z'; drive++) {
      many.put(drive + ":", "\\\\pc1\\" + drive + "$");
    }
    for (int i = 0; i < 21; i++) {
      many.put("C:\\S" + i, "\\\\pc1\\S" + i);
    }
    assertFalse(UncUtil.isInAdminShare("C:\\S1\\f", many));
    assertEquals("\\\\pc1\\S1\\f", UncUtil.convertToUnc("C:\\S1\\f", many));
  }

  public void testConvertToUnc() {
    // A non-administrative share is preferred, even a less specific one.
    assertEquals("\\\\pc1\\Data\\Hidden\\x", UncUtil.convertToUnc("D:\\Hidden\\x", shares));
    // An administrative share is used when it is the only one.
    assertEquals("\\\\pc1\\C$\\Temp\\t", UncUtil.convertToUnc("C:\\Temp\\t", shares));
    assertEquals("E:\\Temp", UncUtil.convertToUnc("E:\\Temp", shares));
    assertEquals("\\\\pc1\\C$\\UsersOld\\x", UncUtil.convertToUnc("C:\\UsersOld\\x", shares));
  }

  public void testConvertToLocal() {
    assertNull(UncUtil.convertToLocal(null, shares));
    assertEquals("C:\\Temp", UncUtil.convertToLocal("C:\\Temp", shares));
    assertEquals("C:\\Temp", UncUtil.convertToLocal("\\\\pc1\\C$\\Temp", shares));
    // Both Y: and X: match; the shortest local path wins.
    assertEquals("X:\\f", UncUtil.convertToLocal("\\\\fs\\data\\sub\\f", shares));
    assertEquals("\\\\fs\\data2\\f", UncUtil.convertToLocal("\\\\fs\\data2\\f", shares));
  }

  public void testBuildSharedMap() throws Exception {
    // From stubs/powershell.exe and stubs/wmi/. IPC$, with its empty path, is left out.
    String host = "\\\\" + InetAddress.getLocalHost().getHostName() + "\\";
    Map<String, String> expected = new HashMap<>();
    expected.put("C:", host + "C$");
    expected.put("C:\\Windows", host + "ADMIN$");
    expected.put("C:\\Users", host + "Users");
    expected.put("Y:", "\\\\fileserver.example\\projects");
    expected.put("Z:", "\\\\fileserver.example\\my share with space");
    assertEquals(expected, UncUtil.buildSharedMap());
  }

  public void testMain() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      UncUtil.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString().contains("It now says: \\\\fileserver.example\\my share with space\\temp\\case-26895\\untitled.psm"));
  }

}

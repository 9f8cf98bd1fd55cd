package zalviria;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Rules that need no running game. */
public class RulesTest {

  @Test
  public void approxDistanceIsSymmetricAndNearTheTrueLength() {
    assertEquals(0, Constants.approxDistance(0, 0));
    // 20 px along one axis is what the walker and the node graph rely on.
    assertEquals(19, Constants.approxDistance(20, 0));
    assertEquals(Constants.approxDistance(20, 0), Constants.approxDistance(0, -20));
    // 3-4-5 gives 50.
    assertEquals(50, Constants.approxDistance(-30, 40));
  }

  @Test
  public void wrapBreaksAtSpacesAndKeepsLineBreaks() {
    BitmapFont font = new BitmapFont();
    font.glyphWidths = new short[62];
    Arrays.fill(font.glyphWidths, (short) 6);
    // each letter is 6 px and a space 5 px: "AAA BBB" is 41 px, and "AAA BBB C" passes 50
    assertEquals("AAA BBB \nCC", font.wrapText("AAA BBB CC", 50));
    assertEquals("AAA \nBBB CC", font.wrapText("AAA BBB CC", 30));
    assertEquals("A\nB C", font.wrapText("A\nB C", 100));
    assertEquals(3, font.countLines("A\nB\nC"));
    assertEquals(1, font.countLines("ABC"));
    assertEquals("a blank line is a line", 4, font.countLines("A\n\nB\nC"));
    assertEquals(2, font.countLines("\nA"));
    assertEquals("B", font.getLine("A\nB\nC", 1));
    assertEquals("C", font.getLine("A\nB\nC", 2));
  }
}

package zalviria;

import static org.junit.Assert.assertEquals;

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
}

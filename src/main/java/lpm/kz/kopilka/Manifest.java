/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package lpm.kz.kopilka;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "lpm.kz.kopilka.permission.C2D_MESSAGE";
  }
}

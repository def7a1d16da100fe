/**
 * Colors are red, green and blue triples in 0 to 255. The arrays are shared and mutable, so a
 * write changes the color everywhere.
 */
public abstract interface Palette
{
  public static final int[] colorBlue = { 141, 185, 200 };
  public static final int[] colorDarkBlue = { 63, 95, 104 };
  public static final int[] colorRed = { 200, 0, 0 };
  public static final int[] colorDarkRed = { 100, 0, 0 };
  public static final int[] colorGray = { 50, 50, 50 };
  public static final int[] colorBlack = { 0, 0, 0 };
  public static final int[] colorNight = { 0, 0, 0 };
  public static final int[] colorGold = { 248, 206, 110 };
  public static final int[] colorOrange = { 200, 150, 60 };
  public static final int[] colorAmber = { 200, 150, 60 };
  public static final int[] colorShadow = { 0, 0, 0 };
  public static final int[] colorDarkGray = { 25, 25, 25 };
}

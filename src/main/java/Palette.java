/**
 * Holds named colours as three-element RGB integer arrays with components from 0 to 255; some
 * names share identical values, such as orange and amber.
 */
public interface Palette
{
  int[] colorBlue = { 141, 185, 200 };
  int[] colorDarkBlue = { 63, 95, 104 };
  int[] colorRed = { 200, 0, 0 };
  int[] colorDarkRed = { 100, 0, 0 };
  int[] colorGray = { 50, 50, 50 };
  int[] colorBlack = { 0, 0, 0 };
  int[] colorNight = { 0, 0, 0 };
  int[] colorGold = { 248, 206, 110 };
  int[] colorOrange = { 200, 150, 60 };
  int[] colorAmber = { 200, 150, 60 };
  int[] colorShadow = { 0, 0, 0 };
  int[] colorDarkGray = { 25, 25, 25 };
}

/*
 * Draws a touch-screen button centred on (left, top) and maps touch points back to its parts.
 * paint fills the face through paintFace, then adds a glyph or labels chosen by type, then up to
 * four arrows outside the face chosen by iconType. handleTouch routes a touch through
 * pressAt/partAt for the face and its two grab halves, or through updateHit/arrowAt for the
 * arrows. The pressed, pressedPart and hitPart values these set are read by the next paint, and
 * release clears them. The colour arrays, gradient switch, label painter and tick counter are
 * static and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A touchable button that paints its face, labels and optional arrows.
 */

public final class ControlButton {
	/**
	 * Colour roles read as [0],[1],[2] and passed to setColor(r, g, b); the static block binds
	 * them, so changing one changes every button.
	 */
	private static int[] lightColors;
	private static int[] darkColors;
	private static int[] pressedLightColors;
	private static int[] pressedDarkColors;
	private static int[] activeColors;
	private static int[] inactiveColors;
	private static int[] baseColors;
	private static int[] disabledColors;
	/**
	 * Set by each paintFace call and then used for the face shading and the glyph colour.
	 */
	private int[] currentColors;
	/**
	 * left and top are the centre of the face, not its corner: every fill starts at left - width /
	 * 2 and top - height / 2.
	 */
	private int left;
	private int top;
	private int width;
	private int height;
	private boolean flat;
	private boolean pressed;
	/**
	 * Written by setPressed; paintFace uses it to pick the pressed colour arrays.
	 */
	private boolean focused;
	private boolean forceCustomColors;
	private boolean bordered;
	/**
	 * 0 for none, 11 or 22 for the left or right grab half, 33 for the whole face.
	 */
	private int pressedPart;
	/**
	 * Checked against the Menu2 constants in paint; setType keeps it within PAINT_TYPE..DRAG_TYPE.
	 */
	private int type;
	/**
	 * 0 draws a rounded rectangle, 1 a rectangle and 2 an ellipse.
	 */
	private int shape;
	private int borderWidth;
	/**
	 * In GRAB_TYPE the left half is drawn flat when this is true and the right half is drawn flat
	 * when it is false.
	 */
	private boolean mirrored;
	private int iconType;
	private int arrowSize;
	private int arrowHeight;
	private int arrowOffset;
	/**
	 * Arrow code from arrowAt (5, 25, 1 or 3, or 0); the matching arrow is drawn in activeColors.
	 */
	private int hitPart;
	/**
	 * When true, handleTouch tests the face before the arrows; when false, it tests only the
	 * arrows.
	 */
	private boolean compositeHit;
	private static boolean gradientDrawing;
	private static Painter2 painter;
	private Object[] labels;
	/**
	 * Shared by all instances and advanced on each LINE_TYPE paint, so every button of that type
	 * moves the same colour cycle.
	 */
	private static int tick;

	/**
	 * The constructor chain ends with PAINT_TYPE, a 10 by 10 face at (0, 0), shape 0 and border
	 * width 2.
	 */
	public ControlButton() {
		this(0, 0, 10, 10);
	}

	private ControlButton(int iLeft, int iTop, int iWidth, int iHeight) {
		this(Menu2.PAINT_TYPE.intValue(), 0, 0, 10, 10);
	}

	private ControlButton(int iPaintType, int iLeft, int iTop, int iWidth,
			int iHeight) {
		this(iPaintType, iLeft, iTop, iWidth, iHeight, 0);
	}

	private ControlButton(int iPaintType, int iLeft, int iTop, int iWidth,
			int iHeight, int iShape) {
		this(iPaintType, iLeft, iTop, iWidth, iHeight, 0, 2);
	}

	/**
	 * Defaults are assigned before the validating setters run, so a rejected argument falls back
	 * to them: iShape 5 keeps shape 0 and iBorderWidth 7 keeps 2.
	 */
	private ControlButton(int iPaintType, int iLeft, int iTop, int iWidth,
			int iHeight, int iShape, int iBorderWidth) {
		flat = false;
		pressed = false;
		focused = false;
		forceCustomColors = false;
		bordered = true;
		pressedPart = 0;
		type = Menu2.PAINT_TYPE;
		shape = 0;
		borderWidth = 2;
		mirrored = true;
		iconType = 0;
		arrowSize = 10;
		arrowHeight = 15;
		arrowOffset = 0;
		hitPart = 0;
		compositeHit = false;
		labels = new Object[3];
		currentColors = lightColors;
		setType(iPaintType);
		setBounds(iLeft, iTop, iWidth, iHeight);
		shape = iShape >= 0 && iShape <= 2 ? iShape : shape;
		borderWidth = iBorderWidth >= 0 && iBorderWidth <= 4 ? iBorderWidth
				: borderWidth;
	}

	public final int getIconType() {
		return iconType;
	}

	/**
	 * A negative size is ignored; the same rule holds for the arrow height and offset setters.
	 */
	public final void setArrowSize(int iArrowSize) {
		arrowSize = iArrowSize >= 0 ? iArrowSize : arrowSize;
	}

	public final void setArrowHeight(int iArrowHeight) {
		arrowHeight = iArrowHeight >= 0 ? iArrowHeight : arrowHeight;
	}

	/**
	 * Accepts only the sixteen codes that paint's switch handles; any other value leaves iconType
	 * unchanged, and 0 means no arrows.
	 */
	public final void setIconType(int iIconType) {
		iconType = iIconType == 0 || iIconType == 25 || iIconType == 5
				|| iIconType == 1 || iIconType == 3 || iIconType == 30
				|| iIconType == 4 || iIconType == 26 || iIconType == 6
				|| iIconType == 28 || iIconType == 8 || iIconType == 31
				|| iIconType == 29 || iIconType == 33 || iIconType == 9
				|| iIconType == 34 ? iIconType : iconType;
	}

	public final void setArrowOffset(int iArrowOffset) {
		arrowOffset = iArrowOffset >= 0 ? iArrowOffset : arrowOffset;
	}

	public final void setFlat(boolean iFlat) {
		flat = iFlat;
	}

	/**
	 * Only focused changes here; the pressed flag that drives the shading is set by pressAt,
	 * updateHit and release.
	 */
	public final void setPressed(boolean iPressed) {
		focused = iPressed;
	}

	/**
	 * When true and the face is not focused, a bordered face uses Palette.colorAmber in place of
	 * the dark or light colours.
	 */
	public final void forceCustomColors(boolean iForce) {
		forceCustomColors = iForce;
	}

	public final void setBordered(boolean iBordered) {
		bordered = iBordered;
	}

	/**
	 * Relies on the Menu2 type constants lying in one numeric range from PAINT_TYPE to DRAG_TYPE;
	 * a value outside it is ignored.
	 */
	public final void setType(int iType) {
		type = iType >= Menu2.PAINT_TYPE.intValue()
				&& iType <= Menu2.DRAG_TYPE.intValue() ? iType : type;
	}

	public final void setMirrored(boolean iMirrored) {
		mirrored = iMirrored;
	}

	public final void setCompositeHit(boolean iCompositeHit) {
		compositeHit = iCompositeHit;
	}

	/**
	 * Each value is checked on its own: a negative one keeps the old value, while 0 is accepted.
	 */
	public final void setBounds(int iLeft, int iTop, int iWidth, int iHeight) {
		left = iLeft > -1 ? iLeft : left;
		top = iTop > -1 ? iTop : top;
		width = iWidth > -1 ? iWidth : width;
		height = iHeight > -1 ? iHeight : height;
	}

	/**
	 * paint places the labels by type, and paintLabel skips null entries.
	 */
	public final void setLabels(Object iLabel0, Object iLabel1, Object iLabel2) {
		labels[0] = iLabel0;
		labels[1] = iLabel1;
		labels[2] = iLabel2;
	}

	public final void setLabels(Object iLabel0, Object iLabel1) {
		setLabels(iLabel0, iLabel1, null);
	}

	public final void setLabel(Object iLabel) {
		setLabels(iLabel, null, null);
	}

	/**
	 * Static and shared by every button; until it is set, paintLabel draws nothing.
	 */
	public static void setPainter(Painter2 iPainter) {
		painter = iPainter;
	}

	/**
	 * Later drawing goes over earlier drawing: face, then glyph or labels, then arrows. A glyph
	 * uses whatever colour paintFace left in g.
	 */
	public final void paint(Graphics g) {
		if (g == null)
			return;
		if (type == Menu2.PAINT_TYPE.intValue()) {
			paintFace(g, left, top, width, height, flat, focused, pressed,
					bordered);
			paintLabel(g, labels[0], left, top);
		} else if (type == Menu2.DUAL_LABEL_TYPE.intValue()) {
			paintFace(g, left, top, width, height, flat, focused, pressed,
					bordered);
			// With no first label the second is centred; otherwise they stack at top ∓ height / 6,
			// so height 60 puts them 10 pixels above and below the centre.
			if (labels == null || labels.length == 0 || labels[0] == null) {
				paintLabel(g, labels[1], left, top);
			} else {
				paintLabel(g, labels[0], left, top - height
						/ 6);
				paintLabel(g, labels[1], left, top + height
						/ 6);
			}
		} else if (type == Menu2.GRAB_TYPE.intValue()) {
			// The background face is drawn with focus and press off, then two halves of width / 3
			// by height / 2 at left ∓ width / 4, top + height / 6. Each half shows pressed only
			// while pressedPart names it. With width 90 and height 60 the halves are 30 by 30,
			// centred 22 pixels left and right and 10 pixels down.
			paintFace(g, left, top, width, height, flat, false, false, bordered);
			paintFace(g, left - width / 4, top + height / 6, width / 3,
					height / 2, mirrored, focused, pressedPart == 11 && pressed,
					bordered);
			paintFace(g, left + width / 4, top + height / 6, width / 3,
					height / 2, !mirrored, focused, pressedPart == 22
							&& pressed, bordered);
			// The first label sits above the halves at top - height / 4 - 1, and the other two are
			// centred on the halves.
			paintLabel(g, labels[0], left, top - height / 4
					- 1);
			paintLabel(g, labels[1], left - width / 4, top
					+ height / 6);
			paintLabel(g, labels[2], left + width / 4, top
					+ height / 6);
		} else {
			paintFace(g, left, top, width, height, flat, false, pressed,
					bordered);
			// Triangle glyphs scale with height: at height 35 each is 14 pixels across and 10
			// pixels tall. STOP and DRAG point down, SIDEL points up, SIDER points left and SIDEUR
			// points right.
			if (type == Menu2.STOP_TYPE.intValue()
					|| type == Menu2.DRAG_TYPE.intValue())
				g.fillTriangle(left - height / 5, top - height / 7, left
						+ height / 5, top - height / 7, left, top + height / 7);
			else if (type == Menu2.SIDEL_TYPE.intValue())
				g.fillTriangle(left + height / 5, top + height / 7, left
						- height / 5, top + height / 7, left, top - height / 7);
			else if (type == Menu2.SIDER_TYPE.intValue())
				g.fillTriangle(left + height / 7, top + height / 5, left
						+ height / 7, top - height / 5, left - height / 7, top);
			else if (type == Menu2.SIDEUR_TYPE.intValue())
				g.fillTriangle(left - height / 7, top + height / 5, left
						- height / 7, top - height / 5, left + height / 7, top);
			else if (type == Menu2.STAR_TYPE.intValue()) {
				// Each stroke is drawn three times, one pixel apart, to make it three pixels
				// thick; the result is a V with a longer right arm reaching up to top - height /
				// 4.
				g.drawLine(left - width / 4, top, left, top + height / 4);
				g.drawLine(left - width / 4 + 1, top, left, top + height / 4
						- 1);
				g.drawLine(left - width / 4 + 2, top, left, top + height / 4
						- 2);
				g.drawLine(left, top + height / 4, left + width / 4, top - height / 4);
				g.drawLine(left, top + height / 4 - 1, left + width / 4 - 1, top
						- height / 4);
				g.drawLine(left, top + height / 4 - 2, left + width / 4 - 2, top
						- height / 4);
			} else if (type == Menu2.WHEEL_TYPE.intValue()) {
				// A three-pixel horizontal bar with an arrowhead at its left end, each head stroke
				// drawn twice for thickness.
				g.drawLine(left - height / 4, top - 1, left + height / 4, top - 1);
				g.drawLine(left - height / 4, top, left + height / 4, top);
				g.drawLine(left - height / 4, top + 1, left + height / 4, top + 1);
				g.drawLine(left - height / 4, top, left, top - height / 4);
				g.drawLine(left - height / 4 - 1, top, left - 1, top - height
						/ 4);
				g.drawLine(left - height / 4, top, left, top + height / 4);
				g.drawLine(left - height / 4 - 1, top, left - 1, top + height
						/ 4);
			} else if (type == Menu2.ERASER_TYPE.intValue()) {
				// The same bar as WHEEL_TYPE, with the arrowhead at the right end.
				g.drawLine(left - height / 4, top - 1, left + height / 4, top - 1);
				g.drawLine(left - height / 4, top, left + height / 4, top);
				g.drawLine(left - height / 4, top + 1, left + height / 4, top + 1);
				g.drawLine(left + height / 4, top, left, top - height / 4);
				g.drawLine(left + height / 4 + 1, top, left + 1, top - height
						/ 4);
				g.drawLine(left + height / 4, top, left, top + height / 4);
				g.drawLine(left + height / 4 + 1, top, left + 1, top + height
						/ 4);
			} else if (type == Menu2.POINT_TYPE.intValue()) {
				// Two right-pointing chevrons, with vertices at left + height / 4 and at left.
				g.drawLine(left + height / 4, top, left, top - height / 4);
				g.drawLine(left + height / 4 + 1, top, left + 1, top - height
						/ 4);
				g.drawLine(left + height / 4, top, left, top + height / 4);
				g.drawLine(left + height / 4 + 1, top, left + 1, top + height
						/ 4);
				g.drawLine(left, top, left - height / 4, top - height / 4);
				g.drawLine(left + 1, top, left - height / 4 + 1, top - height
						/ 4);
				g.drawLine(left, top, left - height / 4, top + height / 4);
				g.drawLine(left + 1, top, left - height / 4 + 1, top + height
						/ 4);
			} else if (type == Menu2.MULTI_TYPE.intValue()) {
				// Two diagonals of three lines each, forming an X of half-size height / 4.
				g.drawLine(left - height / 4, top - height / 4 - 1, left + height
						/ 4, top + height / 4 - 1);
				g.drawLine(left - height / 4, top - height / 4, left + height / 4,
						top + height / 4);
				g.drawLine(left - height / 4, top - height / 4 + 1, left + height
						/ 4, top + height / 4 + 1);
				g.drawLine(left + height / 4, top - height / 4 - 1, left - height
						/ 4, top + height / 4 - 1);
				g.drawLine(left + height / 4, top - height / 4, left - height / 4,
						top + height / 4);
				g.drawLine(left + height / 4, top - height / 4 + 1, left - height
						/ 4, top + height / 4 + 1);
			} else if (type == Menu2.LINE_TYPE.intValue()) {
				// When tick % 3 == 0 the lower V is drawn in the current colour raised by a fixed
				// amount and the upper V in the plain colour; on other paints the order is
				// swapped. The arithmetic works on the packed RGB int from getColor.
				tick++;
				g.setColor(tick % 3 == 0 ? g.getColor() + 5592405 : g.getColor());
				g.drawLine(left, top + height / 4, left - height / 4, top);
				g.drawLine(left, top + height / 4 + 1, left - height / 4,
						top + 1);
				g.drawLine(left, top + height / 4, left + height / 4, top);
				g.drawLine(left, top + height / 4 + 1, left + height / 4,
						top + 1);
				g.setColor(tick % 3 == 0 ? g.getColor() - 5592405 : g.getColor()
						+ 5592405);
				g.drawLine(left, top, left - height / 4, top - height / 4);
				g.drawLine(left, top + 1, left - height / 4, top - height / 4
						+ 1);
				g.drawLine(left, top, left + height / 4, top - height / 4);
				g.drawLine(left, top + 1, left + height / 4, top - height / 4
						+ 1);
			}
		}
		// Codes combine directions: the single-arrow codes 5, 25, 1 and 3 are also the values
		// arrowAt returns, and the other codes draw two, three or all four arrows.
		if (iconType != 0)
			switch (iconType) {
			case 25:
				paintRightArrow(g);
				break;

			case 5:
				paintLeftArrow(g);
				break;

			case 1:
				paintUpArrow(g);
				break;

			case 3:
				paintDownArrow(g);
				break;

			case 30:
				paintLeftArrow(g);
				paintRightArrow(g);
				break;

			case 4:
				paintUpArrow(g);
				paintDownArrow(g);
				break;

			case 26:
				paintRightArrow(g);
				paintUpArrow(g);
				break;

			case 6:
				paintLeftArrow(g);
				paintUpArrow(g);
				break;

			case 28:
				paintRightArrow(g);
				paintDownArrow(g);
				break;

			case 8:
				paintLeftArrow(g);
				paintDownArrow(g);
				break;

			case 31:
				paintLeftArrow(g);
				paintRightArrow(g);
				paintUpArrow(g);
				break;

			case 29:
				paintRightArrow(g);
				paintUpArrow(g);
				paintDownArrow(g);
				break;

			case 33:
				paintLeftArrow(g);
				paintRightArrow(g);
				paintDownArrow(g);
				break;

			case 9:
				paintLeftArrow(g);
				paintUpArrow(g);
				paintDownArrow(g);
				break;

			case 34:
				paintLeftArrow(g);
				paintRightArrow(g);
				paintUpArrow(g);
				paintDownArrow(g);
				break;
			}
	}

	/**
	 * The full button width and height are passed as the label box, with the given point as its
	 * centre.
	 */
	private void paintLabel(Graphics g, Object iText, int iLeft, int iTop) {
		if (painter != null && iText != null)
			painter.drawObject(g, iText, iLeft, iTop, width, height);
	}

	private void paintFace(Graphics g, int left, int top, int width,
			int height, boolean flat, boolean focused, boolean pressed,
			boolean bordered) {
		// Flat faces use the dark set and raised faces the light set. Focus picks the pressed
		// variant for PAINT_TYPE and disabledColors for other types. forceCustomColors swaps in
		// amber, and an unbordered face gets dark gray or shadow whatever its focus.
		currentColors = flat ? bordered ? focused ? type == Menu2.PAINT_TYPE
				.intValue() ? pressedDarkColors : disabledColors : forceCustomColors ? Palette.colorAmber
				: darkColors
				: Palette.colorDarkGray
				: bordered ? focused ? type == Menu2.PAINT_TYPE.intValue() ? pressedLightColors
						: disabledColors : forceCustomColors ? Palette.colorAmber
						: lightColors
						: Palette.colorShadow;
		// the shading always follows the button's own height, not the face's
		int value = pressed ? this.height : 0;
		// Gradient mode fills height nested shapes, each inset one more pixel per side. The first
		// borderWidth rings use baseColors, and the rest add value * 3 to each channel, capped at
		// 255. Unpressed, value equals the step: with red 40, step 2 gives 46 and step 19 gives
		// 97, so the centre is brightest. Pressed, value counts down from height, so the edge is
		// brightest.
		int step = 0;
		if (gradientDrawing) {
			for (; step < this.height; step++) {
				// If anything here throws, for example a colour array that is null or shorter than
				// three, the ring uses the plain currentColors.
				try {
					if (step < borderWidth)
						g.setColor(baseColors[0], baseColors[1], baseColors[2]);
					else {
						g
								.setColor(value * 3 + currentColors[0] > 255 ? 255
										: value * 3 + currentColors[0], value
										* 3 + currentColors[1] > 255 ? 255
										: value * 3 + currentColors[1], value
										* 3 + currentColors[2] > 255 ? 255
										: value * 3 + currentColors[2]);
					}
				} catch (Exception e) {
					g.setColor(currentColors[0], currentColors[1],
							currentColors[2]);
				}
				if (pressed)
					value--;
				else
					value++;
				// step << 1 removes one step from each side, which keeps every ring centred on
				// (left, top).
				switch (shape) {
				case 1:
					g.fillRect(left - width / 2 + step, top - height / 2 + step,
							width - (step << 1), height - (step << 1));
					break;

				case 2:
					g.fillArc(left - width / 2 + step, top - height / 2 + step,
							width - (step << 1), height - (step << 1), 0, 360);
					break;

				// Shape 0 and any unexpected value fall back to a rounded rectangle with 20-pixel
				// corner arcs.
				default:
					g.fillRoundRect(left - width / 2 + step, top - height / 2
							+ step, width - (step << 1), height - (step << 1),
							20, 20);
					break;
				}
			}

		} else {
			// Flat mode draws two fills: the full shape in baseColors, then the shape inset by
			// borderWidth in the face colour.
			try {
				g.setColor(baseColors[0], baseColors[1], baseColors[2]);
			} catch (Exception e) {
				g.setColor(currentColors[0], currentColors[1], currentColors[2]);
			}
			switch (shape) {
			case 1:
				g.fillRect(left - width / 2, top - height / 2, width, height);
				break;

			case 2:
				g.fillArc(left - width / 2, top - height / 2, width, height, 0,
						360);
				break;

			default:
				g.fillRoundRect(left - width / 2, top - height / 2, width,
						height, 20, 20);
				break;
			}
			// Unpressed, value is 0 and the inner face uses currentColors unchanged. Pressed, each
			// channel gains 3 * height, capped at 255, so height 30 adds 90.
			try {
				g.setColor(value * 3 + currentColors[0] > 255 ? 255 : value * 3
						+ currentColors[0], value * 3 + currentColors[1] > 255 ? 255
						: value * 3 + currentColors[1], value * 3
						+ currentColors[2] > 255 ? 255 : value * 3
						+ currentColors[2]);
			} catch (Exception e) {
				g.setColor(currentColors[0], currentColors[1], currentColors[2]);
			}
			switch (shape) {
			case 1:
				g.fillRect(left - width / 2 + borderWidth, top - height / 2
						+ borderWidth, width - (borderWidth << 1), height
						- (borderWidth << 1));
				break;

			case 2:
				g.fillArc(left - width / 2 + borderWidth, top - height / 2
						+ borderWidth, width - (borderWidth << 1), height
						- (borderWidth << 1), 0, 360);
				break;

			default:
				g.fillRoundRect(left - width / 2 + borderWidth, top - height
						/ 2 + borderWidth, width - (borderWidth << 1), height
						- (borderWidth << 1), 20, 20);
				break;
			}
			// This colour is not used for the face. It stays set on g for the glyph drawn next and
			// is the reverse of the face: brightened when unpressed and plain when pressed.
			value = pressed ? 0 : this.height;
			try {
				g.setColor(value * 3 + currentColors[0] > 255 ? 255 : value * 3
						+ currentColors[0], value * 3 + currentColors[1] > 255 ? 255
						: value * 3 + currentColors[1], value * 3
						+ currentColors[2] > 255 ? 255 : value * 3
						+ currentColors[2]);
			} catch (Exception e) {
				g.setColor(currentColors[0], currentColors[1], currentColors[2]);
			}
		}
	}

	/**
	 * The triangle's base lies arrowOffset outside the face's left edge and is arrowHeight tall,
	 * with the tip arrowSize further out. With left 100, width 40, offset 2, size 10 and height
	 * 15, the base is at x 78 and the tip at x 68.
	 */
	private void paintLeftArrow(Graphics g) {
		if (hitPart == 5)
			g.setColor(activeColors[0], activeColors[1], activeColors[2]);
		else
			g.setColor(inactiveColors[0], inactiveColors[1], inactiveColors[2]);
		g.fillTriangle(left - width / 2 - arrowOffset, top - arrowHeight / 2,
				left - width / 2 - arrowOffset, top + arrowHeight / 2, left
						- width / 2 - arrowSize - arrowOffset, top);
	}

	private void paintRightArrow(Graphics g) {
		// The other three arrows follow the same pattern: highlighted when hitPart equals their
		// code, and placed arrowOffset beyond their own edge.
		if (hitPart == 25)
			g.setColor(activeColors[0], activeColors[1], activeColors[2]);
		else
			g.setColor(inactiveColors[0], inactiveColors[1], inactiveColors[2]);
		g.fillTriangle(left + width / 2 + arrowOffset, top - arrowHeight / 2,
				left + width / 2 + arrowOffset, top + arrowHeight / 2, left
						+ width / 2 + arrowSize + arrowOffset, top);
	}

	private void paintUpArrow(Graphics g) {
		if (hitPart == 1)
			g.setColor(activeColors[0], activeColors[1], activeColors[2]);
		else
			g.setColor(inactiveColors[0], inactiveColors[1], inactiveColors[2]);
		g.fillTriangle(left - arrowHeight / 2, top - height / 2 - arrowOffset,
				left + arrowHeight / 2, top - height / 2 - arrowOffset, left,
				top - height / 2 - arrowSize - arrowOffset);
	}

	private void paintDownArrow(Graphics g) {
		if (hitPart == 3)
			g.setColor(activeColors[0], activeColors[1], activeColors[2]);
		else
			g.setColor(inactiveColors[0], inactiveColors[1], inactiveColors[2]);
		g.fillTriangle(left - arrowHeight / 2, top + height / 2 + arrowOffset,
				left + arrowHeight / 2, top + height / 2 + arrowOffset, left,
				top + height / 2 + arrowSize + arrowOffset);
	}

	/**
	 * Tests the rectangle each arrow covers, using strict bounds so edge pixels miss, and counts
	 * only arrows that the current iconType draws. Checks run left, right, up, down, and the first
	 * match wins. With the numbers above, a touch at x 70 on the centre line returns 5 if the left
	 * arrow is shown.
	 */
	public final int arrowAt(int iXpos, int iYpos) {
		int result = 0;
		if (iXpos > left - width / 2 - arrowSize - arrowOffset
				&& iXpos < left - width / 2 - arrowOffset
				&& iYpos > top - arrowHeight / 2
				&& iYpos < top + arrowHeight / 2
				&& (iconType == 5 || iconType == 30 || iconType == 34
						|| iconType == 9 || iconType == 31 || iconType == 33
						|| iconType == 6 || iconType == 8))
			result = 5;
		else if (iXpos > left + width / 2 + arrowOffset
				&& iXpos < left + width / 2 + arrowSize + arrowOffset
				&& iYpos > top - arrowHeight / 2
				&& iYpos < top + arrowHeight / 2
				&& (iconType == 25 || iconType == 30 || iconType == 34
						|| iconType == 29 || iconType == 31 || iconType == 33
						|| iconType == 26 || iconType == 28))
			result = 25;
		else if (iXpos > left - arrowHeight / 2
				&& iXpos < left + arrowHeight / 2
				&& iYpos > top - height / 2 - arrowSize - arrowOffset
				&& iYpos < top - height / 2 - arrowOffset
				&& (iconType == 1 || iconType == 4 || iconType == 34
						|| iconType == 9 || iconType == 31 || iconType == 29
						|| iconType == 26 || iconType == 6))
			result = 1;
		else if (iXpos > left - arrowHeight / 2
				&& iXpos < left + arrowHeight / 2
				&& iYpos > top + height / 2 + arrowOffset
				&& iYpos < top + height / 2 + arrowSize + arrowOffset
				&& (iconType == 3 || iconType == 4 || iconType == 34
						|| iconType == 9 || iconType == 29 || iconType == 33
						|| iconType == 28 || iconType == 8))
			result = 3;
		return result;
	}

	/**
	 * In GRAB_TYPE the two half boxes come first and return 11 or 22. Integer division makes width
	 * 90 give a half-width of 15. A point on the face outside both halves, or any face point for
	 * other types, returns 33, and a point outside the face returns 0.
	 */
	public final int partAt(int iXpos, int iYpos) {
		int result = 0;
		if (type == Menu2.GRAB_TYPE.intValue()) {
			if (iXpos > left - width / 4 - width / 3 / 2
					&& iXpos < left - width / 4 + width / 3 / 2
					&& iYpos > top + height / 6 - height / 2 / 2
					&& iYpos < top + height / 6 + height / 2 / 2)
				result = 11;
			else if (iXpos > left + width / 4 - width / 3 / 2
					&& iXpos < left + width / 4 + width / 3 / 2
					&& iYpos > top + height / 6 - height / 2 / 2
					&& iYpos < top + height / 6 + height / 2 / 2)
				result = 22;
		}
		if (result == 0 && iXpos > left - width / 2 && iXpos < left + width / 2
				&& iYpos > top - height / 2 && iYpos < top + height / 2)
			result = 33;
		return result;
	}

	/**
	 * Stores the arrow code for highlighting; an arrow hit clears pressed so the face is drawn
	 * released.
	 */
	private int updateHit(int iXpos, int iYpos) {
		int result = 0;
		if (iconType == 0) {
			result = hitPart = 0;
		} else {
			result = hitPart = arrowAt(iXpos, iYpos);
			if (result != 0)
				pressed = false;
		}
		return result;
	}

	/**
	 * pressedPart is reset on every call. In GRAB_TYPE only the halves (11, 22) change state and a
	 * touch on the background (33) is ignored; other types respond only to 33. A release over a
	 * part clears pressed and returns 0, while a press clears hitPart so any arrow highlight goes
	 * off.
	 */
	public final int pressAt(int iXpos, int iYpos, boolean iPressed) {
		pressedPart = 0;
		if (type == Menu2.GRAB_TYPE.intValue()) {
			int part = partAt(iXpos, iYpos);
			if (part == 11) {
				pressedPart = iPressed ? 11 : pressedPart;
				pressed = iPressed;
			}
			if (part == 22) {
				pressedPart = iPressed ? 22 : pressedPart;
				pressed = iPressed;
			}
		} else {
			int part = partAt(iXpos, iYpos);
			if (part == 33) {
				pressedPart = iPressed ? 33 : pressedPart;
				pressed = iPressed;
			}
		}
		if (pressedPart != 0)
			hitPart = 0;
		return pressedPart;
	}

	/**
	 * With compositeHit set, arrows are tested only when pressAt returns 0. Without it, the face
	 * press state is never touched. The result is a part code (11, 22, 33), an arrow code, or 0.
	 */
	public final int handleTouch(int iXpos, int iYpos, boolean iPressed) {
		int result = 0;
		if (compositeHit) {
			if ((result = pressAt(iXpos, iYpos, iPressed)) == 0)
				result = updateHit(iXpos, iYpos);
		} else {
			result = updateHit(iXpos, iYpos);
		}
		return result;
	}

	/**
	 * Passing true only sets pressed and returns 0; passing false also clears pressedPart and
	 * hitPart and returns 1.
	 */
	public final int release(boolean iPressed) {
		pressed = iPressed;
		if (!iPressed) {
			pressedPart = hitPart = 0;
			return 1;
		}
		return 0;
	}

	static {
		// Colour roles bound to shared Palette arrays. Gradient drawing starts on, and no painter is
		// set until setPainter.
		lightColors = Palette.colorDarkBlue;
		darkColors = Palette.colorBlue;
		pressedLightColors = Palette.colorDarkRed;
		pressedDarkColors = Palette.colorRed;
		activeColors = Palette.colorGold;
		inactiveColors = Palette.colorOrange;
		baseColors = Palette.colorGray;
		disabledColors = Palette.colorBlack;
		gradientDrawing = true;
		painter = null;
	}
}

// Stand-in for the MPAndroidChart library (names as the app uses them): a small line chart.
package c.b.a.a.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of points drawn as one line, with its label and drawing style.
 */
public class k {

    private final List<i> entries;
    private final String label;
    private c.b.a.a.c.i.a_2 axisDependency = c.b.a.a.c.i.a_2.LEFT;
    private int color = c.b.a.a.j.a_2.a();
    private int circleColor = c.b.a.a.j.a_2.a();
    private int fillColor = c.b.a.a.j.a_2.a();
    private int fillAlpha = 85;
    private int highlightColor = 0xFFFF0000;
    private float lineWidthDp = 1f;
    private boolean drawFilled = false;
    private boolean drawValues = true;
    private boolean drawCircles = true;

    public k(List<i> entries, String label) {
        this.entries = Collections.unmodifiableList(new ArrayList<i>(entries));
        this.label = label;
    }

    public List<i> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    /** Sets the y axis the set is drawn against. */
    public void a(c.b.a.a.c.i.a_2 dependency) {
        axisDependency = dependency;
    }

    /** Sets the colour of the line. */
    public void f(int lineColor) {
        color = lineColor;
    }

    /** Sets the colour of the circles at the points. */
    public void b(int colorOfCircles) {
        circleColor = colorOfCircles;
    }

    /** Sets the line width, in dp. */
    public void c(float widthDp) {
        lineWidthDp = widthDp;
    }

    /** Turns the filled area under the line on or off. */
    public void c(boolean enabled) {
        drawFilled = enabled;
    }

    /** Turns the value texts at the points on or off. */
    public void a(boolean enabled) {
        drawValues = enabled;
    }

    /** Turns the circles at the points on or off. */
    public void b(boolean enabled) {
        drawCircles = enabled;
    }

    /** Sets the alpha of the filled area, 0 to 255. */
    public void h(int alpha) {
        fillAlpha = Math.max(0, Math.min(255, alpha));
    }

    /** Sets the colour of the filled area. */
    public void i(int colorOfFill) {
        fillColor = colorOfFill;
    }

    /** Sets the colour used to highlight a point. Nothing is highlighted here. */
    public void g(int colorOfHighlight) {
        highlightColor = colorOfHighlight;
    }

    public c.b.a.a.c.i.a_2 getAxisDependency() {
        return axisDependency;
    }

    public int getColor() {
        return color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public float getLineWidth() {
        return lineWidthDp;
    }

    public boolean isDrawFilled() {
        return drawFilled;
    }

    public boolean isDrawValues() {
        return drawValues;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }
}

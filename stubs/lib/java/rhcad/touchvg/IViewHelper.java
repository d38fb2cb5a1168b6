// Stand-in for the TouchVG vector drawing library: the helper through which the app drives a drawing view
// (see ViewFactory for what this stand-in does).
package rhcad.touchvg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public interface IViewHelper {

    void createSurfaceView(Context context, ViewGroup container, Bundle savedState);

    View getView();

    /** The drawing view, or null when none is open. */
    View coreView();

    IGraphView getGraphView();

    void setCommand(String command);

    void setZoomEnabled(boolean enabled);

    void setLineColor(int argb);

    int getLineColor();

    void setBackgroundDrawable(Drawable drawable);

    boolean startUndoRecord(String path);

    void clearShapes();

    void eraseView();

    /** The shapes as text (the .vg file's content). */
    String getContent();

    boolean saveToFile(String path);

    boolean loadFromFile(String path);

    Bitmap snapshot();

    Bitmap snapshot(boolean transparent);

    void close();

    void onDestroy();
}

// Stand-in for the TouchVG vector drawing library: the drawing view, which reports finished edits.
package rhcad.touchvg;

public interface IGraphView {

    interface OnContentChangedListener {
        void onContentChanged(IGraphView view);
    }

    void setOnContentChangedListener(OnContentChangedListener listener);
}

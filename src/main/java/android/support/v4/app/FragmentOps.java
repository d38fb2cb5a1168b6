package android.support.v4.app;

/**
 * Adds or replaces a fragment of any class. The app's screens are mostly anonymous or inner
 * fragment subclasses, which support-fragment 28 refuses in FragmentTransaction.add/replace (it
 * wants classes it can recreate from saved state). This does the same steps without that check.
 */
public final class FragmentOps {
    private FragmentOps() {
    }

    public static FragmentTransaction add(FragmentTransaction ft, int containerId, Fragment fragment, String tag) {
        return op(ft, containerId, fragment, tag, BackStackRecord.OP_ADD);
    }

    public static FragmentTransaction replace(FragmentTransaction ft, int containerId, Fragment fragment) {
        return op(ft, containerId, fragment, null, BackStackRecord.OP_REPLACE);
    }

    private static FragmentTransaction op(FragmentTransaction ft, int containerId, Fragment fragment, String tag, int cmd) {
        BackStackRecord record = (BackStackRecord) ft;
        fragment.mFragmentManager = record.mManager;
        if (tag != null) {
            fragment.mTag = tag;
        }
        if (containerId != 0) {
            fragment.mContainerId = fragment.mFragmentId = containerId;
        }
        record.addOp(new BackStackRecord.Op(cmd, fragment));
        return ft;
    }
}

/*
 * Packages an AdsMediaSource and one of its ComponentListeners as a Runnable, so the pair can be
 * queued and later passed to a static AdsMediaSource helper. classId 0 runs b, and any other value
 * runs c.
 */
package androidx.media3.exoplayer.source.ads;

public final class a_2 implements Runnable {
    public final int classId;
    public final AdsMediaSource adsMediaSource;
    public final AdsMediaSource.ComponentListener componentListener;

    /**
     * The int comes last and only selects the branch; it is not passed on, and no reference is
     * checked for null here.
     */
    public a_2(AdsMediaSource adsMediaSource, AdsMediaSource.ComponentListener componentListener, int i) {
        this.classId = i;
        this.adsMediaSource = adsMediaSource;
        this.componentListener = componentListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.classId;
        AdsMediaSource.ComponentListener componentListener = this.componentListener;
        AdsMediaSource adsMediaSource = this.adsMediaSource;
        switch (i) {
            case 0:
                AdsMediaSource.b(adsMediaSource, componentListener);
                return;
            default:
                AdsMediaSource.c(adsMediaSource, componentListener);
                return;
        }
    }
}

package app.discover;

/**
 * Every code, including unknown ones, ends in applyState(1, true).
 */
public final class RetryRunnable implements Runnable {

    public final int code;
    public final FeedOwner target;

    public RetryRunnable(FeedOwner target, int code) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
                target.applyState(1, true);
                break;
            case 1:
                target.applyState(1, true);
                break;
            default:
                target.applyState(1, true);
                break;
        }
    }
}

/*
 * Task that runs its CachedPostRequest target synchronously in execute and returns null. The token
 * goes to the Task superclass, and onFinished and onError only read the token and the message
 * without acting on them.
 */
package co.valvilio;

import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.Task;
import com.selnofen.core.log.Logger;

final class TokenTask extends Task {

    static {
        new Logger();
    }

    private final CachedPostRequest target;
    private final ICallback<Boolean> callback = null;

    public TokenTask(int token, CachedPostRequest target) {
        super(token);
        this.target = target;
    }

    @Override
    public final Object execute() {
        getToken();
        this.target.run();
        return null;
    }

    @Override
    public final void onFinished(Object result) {
        getToken();
    }

    @Override
    public final void onError(Throwable e) {
        getToken();
        e.getMessage();
    }
}

// Stand-in for the host platform's request context (kd.bos): one signed-in user for every request; a run of the
// example start is one request, with trace id 1.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserName() {
        return "administrator";
    }

    public String getTraceId() {
        return "1";
    }
}

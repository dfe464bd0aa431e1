package bof.framework;

/**
 * Told by the framework when each request starts and ends, on the request's own thread.
 */
public interface IRequestListener {
  /** Called when a request starts; the request is an HttpServletRequest. */
  public void doStartRequest(Object request);

  /** Called when the request ends. */
  public void doEndRequest();
}

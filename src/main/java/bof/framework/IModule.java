package bof.framework;

/**
 * A module of the framework. The framework starts it once with activate().
 */
public interface IModule {
  /** Starts the module. */
  public void activate();
}

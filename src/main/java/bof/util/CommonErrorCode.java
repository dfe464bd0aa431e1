package bof.util;

/**
 * Error codes shared by the framework's modules.
 */
public enum CommonErrorCode {
  /** No session is bound to the current thread. */
  SESSION_INVALID
}

package bof;

import bof.util.CommonErrorCode;

/**
 * Unchecked exception of the framework. Its message names the error code.
 */
public class BOFException extends RuntimeException {
  public BOFException(CommonErrorCode code) {
    super(code.name());
  }
}

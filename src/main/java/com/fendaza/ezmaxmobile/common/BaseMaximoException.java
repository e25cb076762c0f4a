package com.fendaza.ezmaxmobile.common;

public class BaseMaximoException extends java.lang.Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Creates a new instance of <code>BaseMaximoException</code> without detail message.
   */
  public BaseMaximoException() {
	
  }
	
  /**
   * Constructs an instance of <code>BaseMaximoException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public BaseMaximoException(java.lang.String msg) {
    super(msg);
  }
	
  /**
   * Constructs an instance with the specified detail message and cause.
   * @param msg the detail message.
   * @param cause the cause.
   */
  public BaseMaximoException(String msg, Throwable cause) {
	    super(msg,cause);
  }
	
  /**
   * Constructs an instance with the specified cause.
   * @param cause the cause.
   */
  public BaseMaximoException(Throwable cause) {
	    super(cause);
  }
	
}

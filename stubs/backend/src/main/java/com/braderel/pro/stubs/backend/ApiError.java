// Test/start replacement of the app's backend (not the real server): a business error, sent as HTTP 200
// with a non-zero envelope code and the info string the app maps (server.md 3.2).
package com.braderel.pro.stubs.backend;

final class ApiError extends RuntimeException {
  private static final long serialVersionUID = 1L;
  final int code;
  final String info;
  final Object result;

  ApiError(String info) { this(codeFor(info), info, null); }

  ApiError(String info, Object result) { this(codeFor(info), info, result); }

  ApiError(int code, String info, Object result) {
    super(info, null, false, false);
    this.code = code;
    this.info = info;
    this.result = result;
  }

  /** Codes the app knows by number; every other error only needs to be non-zero. */
  static int codeFor(String info) {
    return switch (info) {
      case "REFERRAL_CODE_ERROR" -> 18;
      case "YOU_CAN_NOT_SEND_SMS_YET" -> 22;
      case "NEED_UPDATE_APP_VERSION" -> 105;
      case "METHOD_NOT_FOUND" -> 404;
      case "INTERNAL_ERROR" -> 500;
      default -> 1;
    };
  }
}

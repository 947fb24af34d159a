package onething.otcpay;

/**
 * For a matching request code, OtcPayCallBack calls exactly one of these.
 */
public interface OtcResultCallback {
  /**
   * 支付成功回调
   */
  void onOtcPaySuccess();

  /**
   * 兑换成功回调
   */
  void onOtcTransferSuccess();

  /**
   * 支付失败回调
   *
   * @param err 错误码
   */
  void onOtcPayFail(int err);

  /**
   * 用户取消交易回调
   */
  void onOtcPayCancel();
}

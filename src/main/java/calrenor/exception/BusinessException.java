package calrenor.exception;

/**
 * <pre> 상위 class : calrenor.exception.BusinessException.java </pre>
 * <pre> 설       명 : 업무 처리중 발생한 오류를 호출한 Controller 에 전달하는 unchecked Exception</pre>
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * It is unchecked, so it passes out of OcrAPI and OcrSDK without throws clauses. OcrExample
     * answers it with status 500.
     */
    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for the maker's base framework (com.melnelor.bdf), which no registry serves: only the
// members this project calls. The message is a MessageFormat pattern filled from the arguments.
package com.melnelor.bdf.base.exception;

import java.text.MessageFormat;

public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String pattern, Object[] args) {
        super(MessageFormat.format(pattern, args));
    }

    public BusinessException(Throwable cause, String pattern, Object[] args) {
        super(MessageFormat.format(pattern, args), cause);
    }
}

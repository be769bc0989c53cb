package com.pelralin.property.business.property;

public class PropertyExceptionMessage {
    private static final String propertyIDErrorMessage = "the property ";

    private String message;
    private long errorID;

    private PropertyExceptionMessage(String message, long errorID) {
        this.message = message;
        this.errorID = errorID;
    }

    public String getMessage() {
        return message;
    }

    public long getErrorID() {
        return errorID;
    }

    @Override
    public String toString() {
        return "PropertyExceptionMessage{" +
                "message='" + message + '\'' +
                ", errorID=" + errorID +
                '}';
    }

    /**
     * 解析异常信息为统一异常体
     *
     * @param message 异常信息
     * @return 属性异常体对象
     */
    public static PropertyExceptionMessage decode(String message) {
        // -1 means no "the property " marker was found.
        long errorID = -1;
        int i;
        if ((i = message.indexOf(propertyIDErrorMessage)) != -1) {
            String tail = message.substring(i);
            // The id is the third space-separated token from the marker on. For example, "x: the
            // property 42 not found" gives 42. A non-numeric token, as in "the property owner ...",
            // keeps -1. A message ending right after the marker has too few tokens and throws
            // ArrayIndexOutOfBoundsException.
            String[] tokens = tail.split(" ");
            try {
                errorID = Long.parseLong(tokens[2]);
            } catch (NumberFormatException e) {
                errorID = -1;
            }
        }

        return new PropertyExceptionMessage(message, errorID);
    }
}

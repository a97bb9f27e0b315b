// Stand-in for the Tongdun device-fingerprint SDK's exception (not served).
package cn.tongdun.android.shell.exception;

public class FMException extends Exception {
    public FMException(String message) {
        super(message);
    }
}

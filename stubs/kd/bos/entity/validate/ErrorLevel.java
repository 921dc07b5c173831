// Stand-in for the host platform's error levels (kd.bos).
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}

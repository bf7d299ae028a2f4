// Stand-in for the host platform (kd.bos): level of a validation or operation message.
package kd.bos.entity.validate;

/** How bad a message is: errors leave the bill out of the operation, warnings do not. */
public enum ErrorLevel {
    FatalError, Error, Warning
}

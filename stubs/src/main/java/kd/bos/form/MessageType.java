package kd.bos.form;

/**
 * Stand-in for the host platform's message kinds shown to a user.
 */
public enum MessageType {
    Success,
    Advise,
    Warning,
    Error
}

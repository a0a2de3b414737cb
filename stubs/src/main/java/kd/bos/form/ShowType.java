package kd.bos.form;

/**
 * Stand-in for the host platform's form show types: how a form opens.
 */
public enum ShowType {
    Modal,
    NonModal,
    MainNewTabPage,
    InContainer,
    Floating
}

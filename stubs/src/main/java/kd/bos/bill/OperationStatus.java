package kd.bos.bill;

/**
 * Stand-in for the host platform's form status: how a form is opened (add, edit or view).
 */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}

package PeldaDor;

/**
 * Case handling an execution node applies; NONE is plain execution.
 */
public enum CaseInfo
{
    NONE
}

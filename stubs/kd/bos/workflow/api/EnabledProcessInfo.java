// Stand-in for the host platform: a workflow process enabled for an entity and operation.
package kd.bos.workflow.api;

public class EnabledProcessInfo {
}

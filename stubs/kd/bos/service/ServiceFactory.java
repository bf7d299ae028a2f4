// Stand-in for the host platform (kd.bos): the service locator; knows the workflow service only.
package kd.bos.service;

import kd.bos.workflow.service.impl.WorkflowServiceImpl;

public class ServiceFactory {
    /** "IWorkflowService" gives a WorkflowServiceImpl; other names null. */
    public static Object getService(String name) {
        return "IWorkflowService".equals(name) ? new WorkflowServiceImpl() : null;
    }
}

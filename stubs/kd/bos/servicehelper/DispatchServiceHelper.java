// Stand-in for the host platform (kd.bos): the micro-service dispatcher; calls kd.<cloud>.<app>.mservice.<service>Impl in process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = "kd." + cloud + "." + app + ".mservice." + service + "Impl";
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> cls = Class.forName(className);
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(cls.newInstance(), params);
                }
            }
            throw new KDBizException("no method " + className + "." + method + " with " + params.length + " args");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(cause, new ErrorCode("invokeBizService", className + "." + method + ": %s"), cause);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("invokeBizService", className + "." + method + ": %s"), e);
        }
    }
}

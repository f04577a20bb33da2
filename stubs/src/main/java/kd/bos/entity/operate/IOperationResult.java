// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    boolean isSuccess();

    List<Object> getSuccessPkIds();
}

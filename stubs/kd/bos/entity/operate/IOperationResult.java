// Stand-in for the host platform's operation result (kd.bos).
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {

    List<Object> getSuccessPkIds();
}

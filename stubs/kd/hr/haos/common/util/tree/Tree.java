// Stand-in for the org module's tree (kd.hr.haos): ids by their parent ids, walked level by level.
package kd.hr.haos.common.util.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Tree {

    private final Map<Long, Long> idToParentId;

    public Tree(Map<Long, Long> idToParentId) {
        this.idToParentId = idToParentId;
    }

    /**
     * The map's ids, parents before children: first those whose parent is not in the map, then their
     * children, and so on. The list may be changed by the caller.
     */
    public List<Long> levelTraverse() {
        List<Long> ids = new ArrayList<>();
        idToParentId.forEach((id, parentId) -> {
            if (!idToParentId.containsKey(parentId)) {
                ids.add(id);
            }
        });
        for (int i = 0; i < ids.size(); i++) {
            Long parentId = ids.get(i);
            idToParentId.forEach((id, parent) -> {
                if (Objects.equals(parent, parentId) && !ids.contains(id)) {
                    ids.add(id);
                }
            });
        }
        return ids;
    }
}

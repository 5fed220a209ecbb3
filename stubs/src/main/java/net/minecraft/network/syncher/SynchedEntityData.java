// Stand-in for Minecraft (an entity's synced data), not its API: only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

/**
 * Values by slot id. Ids are handed out per class: a class's first id is one past the last id of
 * its nearest superclass that has any, so a subclass never collides with what it inherits.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items;

    private SynchedEntityData(Entity entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            if (LAST_ID_BY_CLASS.containsKey(clazz)) {
                id = LAST_ID_BY_CLASS.get(clazz) + 1;
            } else {
                id = 0;
                for (Class<?> type = clazz.getSuperclass(); type != null; type = type.getSuperclass()) {
                    Integer last = LAST_ID_BY_CLASS.get(type);
                    if (last != null) {
                        id = last + 1;
                        break;
                    }
                }
            }
            // No upper bound on ids here, unlike Minecraft, which throws once an id passes 254.
            LAST_ID_BY_CLASS.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** Stores the value; a change is reported to the entity's onSyncedDataUpdated. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(item.value, value)) {
            item.value = accessor.serializer().copy(value);
            entity.onSyncedDataUpdated(accessor);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.id());
        if (item == null) {
            throw new IllegalStateException("Synced data id " + accessor.id() + " was not defined for " + entity.getClass().getName());
        }
        return (DataItem<T>) item;
    }

    private static final class DataItem<T> {
        private T value;

        private DataItem(T value) {
            this.value = value;
        }
    }

    /** Collects the default value of every slot an entity class defines. */
    public static class Builder {
        private final Entity entity;
        private final Map<Integer, DataItem<?>> items = new TreeMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate synced data id " + accessor.id() + " for " + entity.getClass().getName());
            }
            items.put(accessor.id(), new DataItem<>(value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, items);
        }
    }
}

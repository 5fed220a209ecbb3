// Stand-in for RCT API (trainers), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.gitlab.srcmc.rctapi.api.models.TrainerModel;

import net.minecraft.world.entity.LivingEntity;

/** A registered NPC trainer: its model and the entity that stands for it in the world. */
public class TrainerNPC {
    private final String id;
    private final TrainerModel model;
    private LivingEntity entity;

    public TrainerNPC(String id, TrainerModel model) {
        this.id = id;
        this.model = model;
    }

    public String getId() {
        return this.id;
    }

    public TrainerModel getModel() {
        return this.model;
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public void setEntity(LivingEntity entity) {
        this.entity = entity;
    }
}

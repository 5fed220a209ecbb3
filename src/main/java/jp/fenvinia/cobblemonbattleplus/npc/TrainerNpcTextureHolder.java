/*
 * Getter and setter pair for a texture resource string stored on an entity, where an empty string
 * means none.
 */
package jp.fenvinia.cobblemonbattleplus.npc;

public interface TrainerNpcTextureHolder {
    void cbp$setTrainerTextureResource(String textureResource);

    String cbp$getTrainerTextureResource();
}

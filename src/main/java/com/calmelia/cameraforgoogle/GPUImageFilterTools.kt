/*
 * Declares only an empty class, with no members, state or behaviour.
 */
package com.calmelia.cameraforgoogle

class GPUImageFilterTools

// Stand-in for the Android tools' resource reference (com.android.ide.common.rendering.api): a
// resource by namespace, type and name.
package com.android.ide.common.rendering.api

import com.android.resources.ResourceType

data class ResourceReference(val namespace: ResourceNamespace, val resourceType: ResourceType, val name: String)

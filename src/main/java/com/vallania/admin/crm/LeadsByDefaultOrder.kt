/*
 * The repository falls back to this comparator for unknown sort fields and reverses it unless the
 * order is asc.
 */
package com.vallania.admin.crm

import com.vallania.admin.data.CachedLeadEntity

/**
 * Same ordering as LeadsByUpdatedAt: updatedAt ascending.
 */
class LeadsByDefaultOrder : Comparator<CachedLeadEntity> {
    override fun compare(a: CachedLeadEntity, b: CachedLeadEntity): Int {
        return compareValues(a.updatedAt, b.updatedAt)
    }
}

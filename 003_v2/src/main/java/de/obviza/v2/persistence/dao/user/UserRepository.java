/*
 * Repository for User entities with Integer ids, built on grepo's read-write JPA repository. Users
 * are looked up by user name, or by user name plus password, through generic queries.
 */
package de.obviza.v2.persistence.dao.user;

import de.obviza.v2.model.user.User;

import org.codehaus.grepo.core.annotation.Param;
import org.codehaus.grepo.query.commons.annotation.GenericQuery;
import org.codehaus.grepo.query.jpa.repository.ReadWriteJpaRepository;

public interface UserRepository extends ReadWriteJpaRepository<User, Integer> {

    @GenericQuery
    User findByUserName(@Param(value = "userName") String userName);    
    
    @GenericQuery
    User findUserByName(@Param(value = "userName") String userName);    

    /**
     * Unlike the two lookups above, this one names its query explicitly instead of leaving it to
     * the annotation's defaults.
     */
    @GenericQuery(queryName = "User.findByUserNameAndPassword")
    User findByUserNameAndPassword(@Param(value = "userName") String userName, @Param(value = "password") String password);    
    
}

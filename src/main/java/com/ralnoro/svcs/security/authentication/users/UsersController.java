/*
 * Answers GET /users with the session list from the injected ticket DAO, written straight into the
 * response body.
 */
package com.ralnoro.svcs.security.authentication.users;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class UsersController
{

	UserTicketDao userTicketDao;

	/**
	 * Must be called before any /users request, since getUsers reads this field with no null
	 * check.
	 */
	public void setUserTicketDao( UserTicketDao userTicketDao )
	{
		this.userTicketDao = userTicketDao;
	}

	@RequestMapping( value = "/users", method = RequestMethod.GET )
	public @ResponseBody List<Session> getUsers()
	{
		return userTicketDao.getSessions();
	}

}

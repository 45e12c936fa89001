package za.co.raltevex.urbanflowscholar.service
